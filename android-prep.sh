#!/bin/sh
# Run by Maven (generate-sources) after target/aars.txt lists every resolved AAR: unzips each AAR,
# puts its classes on the class path (target/classes), and runs Debian's aapt over the app's and
# every AAR's res, giving target/resources.ap_ and R.java for the app and each AAR package.
set -eu
T=${TARGET:-target}
GEN="$T/generated-sources/r"
rm -rf "$GEN" "$T/aar"
mkdir -p "$GEN" "$T/classes" "$T/aar"

res_args=""
pkgs=""
n=0
for f in $(tr ':' ' ' < "$T/aars.txt"); do
  n=$((n + 1))
  d="$T/aar/$n-$(basename "$f" .aar)"
  unzip -q "$f" -d "$d"
  pkgs="$pkgs $(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then res_args="$res_args -S $d/res"; fi
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$T/classes"; fi
  done
done

# the app's res first: aapt gives the left-most -S precedence
# shellcheck disable=SC2086
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res_args \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(printf '%s\n' $pkgs | sort -u | paste -sd: -)" -J "$GEN" -F "$T/resources.ap_"
