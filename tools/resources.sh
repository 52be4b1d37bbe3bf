#!/usr/bin/env bash
# Unpacks the AARs that Maven copied, compiles the app's and the libraries' resources with Debian's aapt
# into target/res/resources.ap_ (read by Robolectric), writes the libraries' R classes, and checks that
# src/main/java/.../R.java (the app's compiled R) agrees with aapt's table.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
aars=$target/aars work=$target/aar-res gen=$target/generated-sources/r out=$target/res
rm -rf "$work" "$gen" "$out"
mkdir -p "$work" "$gen" "$out" "$target/classes" "$target/test-libs"

unpack() { # $1 aar, $2 classes folder
  local dir=$work/$(basename "$1" .aar)
  mkdir -p "$dir" && unzip -qo "$1" -d "$dir"
  for j in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$2"
  done
  return 0
}

sources=() packages=()
for aar in "$aars"/main/*.aar; do
  unpack "$aar" "$target/classes"
  dir=$work/$(basename "$aar" .aar)
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] || continue
  # Debian's aapt (API 29) needs these meaning-preserving fix-ups in library resources.
  find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
    -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
    -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
    -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' {} +
  find "$dir/res" -name '*.xml' -path '*/layout*' -exec sed -i 's#"@id/#"@+id/#g' {} +
  sources+=(-S "$dir/res")
done
for aar in "$aars"/all/*.aar; do
  [ -f "$aars/main/$(basename "$aar")" ] || unpack "$aar" "$target/test-libs"
done

extra=$(printf '%s\n' "${packages[@]}" | grep -v '^com.fenrebex.korean365$' | sort -u | paste -sd: -)
aapt package -f --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${sources[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
  --output-text-symbols "$out" -m -J "$gen" -F "$out/resources.ap_"
# The app's R is src/main/java/com/fenrebex/korean365/R.java; aapt's copy is only compared with it.
mv "$gen/com/fenrebex/korean365/R.java" "$out/R.generated"

awk '
  function num(s,   i, n) {
    if (s !~ /^0x/) return s + 0
    for (i = 3; i <= length(s); i++) n = n * 16 + index("0123456789abcdef", tolower(substr(s, i, 1))) - 1
    return n
  }
  FNR == 1 { file++ }
  file == 1 && $1 == "int" { table[$2 "." $3] = num($4); next }
  file == 2 && /class [a-z]+/ { match($0, /class [a-z]+/); type = substr($0, RSTART + 6, RLENGTH - 6); next }
  file == 2 && /static.* int / {
    line = $0; gsub(/[ ;]/, "", line); sub(/.*int/, "", line); split(line, kv, "=")
    key = type "." kv[1]
    if (key in table && table[key] != num(kv[2])) { print "R.java " key " = " kv[2] ", aapt differs"; bad++ }
  }
  END { if (bad) { print bad " resource ids drifted from R.java: pin them in res/values/public.xml"; exit 1 } }
' "$out/R.txt" "$base/src/main/java/com/fenrebex/korean365/R.java"
