#!/usr/bin/env bash
# Explota los AAR bajados por Maven, compila sus recursos y los de la app con aapt (R de cada
# librería + target/resources.ap_) y deja sus classes.jar en target/classes y target/test-classes.
set -euo pipefail
cd "$(dirname "$0")/../target"
rm -rf x generated-sources/r && mkdir -p x/main x/test generated-sources/r classes test-classes
for a in aar/*/*.aar; do d=x/$(basename "$(dirname "$a")")/$(basename "$a" .aar); mkdir -p "$d"; unzip -qo "$a" -d "$d"; done
# aapt v1 no acepta <id name=".."/> ni el atributo android:lStar (API 31).
sed -i -E 's#<id name="([^"]*)"\s*/>#<item name="\1" type="id"/>#g; s#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' x/main/*/res/values*/*.xml 2>/dev/null || true
res=(); for r in x/main/*/res; do res+=(-S "$r"); done
pkgs=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' x/main/*/AndroidManifest.xml | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay --non-constant-id -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r -F resources.ap_ --extra-packages "$pkgs"
rm generated-sources/r/cr/reycom/tvapp/R.java
for k in main test; do out=classes; [ $k = test ] && out=test-classes
  for j in x/$k/*/classes.jar; do unzip -qo "$j" -d "$out"; done; done
