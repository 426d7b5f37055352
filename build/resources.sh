#!/usr/bin/env bash
# Build step (generate-sources): unpacks the support AARs, puts their classes beside the app's,
# and runs Debian's aapt to make R (the app's and the libraries') and the resources apk
# that Robolectric reads. Usage: resources.sh <project dir> <build dir>
set -euo pipefail
base=$1; out=$2
aars=$out/aar
framework=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$framework" ] || { echo "needs: apt-get install aapt android-framework-res" >&2; exit 1; }

unpack() { # <copied aar folder> <folder for their classes>
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    [ "$1" != "$aars/main" ] && [ -e "$aars/main/$(basename "$aar")" ] && continue
    dir=$aars/unpacked/$(basename "$aar" .aar)
    if [ ! -d "$dir" ]; then
      mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
      for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$2" -x 'META-INF/*'; fi
      done
    fi
  done
}
unpack "$aars/main" "$out/classes"
unpack "$aars/test" "$aars/classes-test"

res=(-S "$base/src/main/res"); packages=()
for aar in "$aars"/main/*.aar; do
  dir=$aars/unpacked/$(basename "$aar" .aar)
  if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  if [ -n "$pkg" ] && [[ " ${packages[*]} " != *" $pkg "* ]]; then packages+=("$pkg"); fi
done
gen=$out/generated-sources/r
mkdir -p "$gen"
assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${res[@]}" "${assets[@]}" \
  -0 wav -0 mp3 -0 ogg -0 m4a \
  -I "$framework" -J "$gen" -F "$out/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
