/*
 * Lists the app's three screens: login, channel list and player.
 */
package cr.reycom.tvapp

enum class Screen { Login, Channels, Player }
