#!/usr/bin/env bash
# Prepares Android library (AAR) dependencies for a plain Maven build.
#   $1 = project basedir, $2 = build directory (target)
# Inputs written by maven-dependency-plugin:build-classpath:
#   target/aar-main.txt  AAR files of compile/provided scope (':'-separated)
#   target/aar-test.txt  AAR files of every scope (test-only ones go to test-classes)
# Outputs:
#   target/classes/           classes.jar + libs/*.jar of main AARs (so javac, kotlinc and surefire see them)
#   target/test-classes/      classes.jar of test-only AARs (e.g. androidx.test:monitor)
#   target/generated-sources/aapt/  R.java for the app package and for every library package
#   target/resources.ap_      binary resources for Robolectric
#   target/test-classes/com/android/tools/test_config.properties
set -euo pipefail
base=$1; out=$2
manifest=$base/src/main/AndroidManifest.xml
framework=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -1)
work=$out/aars
skip_res=${AAR_SKIP_RES:-/repository/androidx/}
gen=$out/generated-sources/aapt
mkdir -p "$work" "$out/classes" "$out/test-classes/com/android/tools" "$gen"

aar_dir() { # one folder per AAR; names like runtime-1.1.1.aar recur across groups
  echo "$work/$(printf '%s' "$1" | md5sum | cut -c1-8)-$(basename "$1" .aar)"
}
unpack() { # $1 aar, $2 destination for classes
  local aar=$1 dest=$2 d
  d=$(aar_dir "$aar")
  if [ ! -f "$d/.done" ] || [ "$aar" -nt "$d/.done" ]; then
    rm -rf "$d"; mkdir -p "$d"; unzip -qo "$aar" -d "$d"; touch "$d/.done"
  fi
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$dest"; fi
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$dest"; done
  return 0
}

IFS=: read -r -a main_aars < <(cat "$out/aar-main.txt" 2>/dev/null; echo)
IFS=: read -r -a all_aars  < <(cat "$out/aar-test.txt" 2>/dev/null; echo)

res_args=()
[ -d "$base/src/main/res" ] && res_args+=(-S "$base/src/main/res")
extra=()
for aar in "${main_aars[@]}"; do
  [ -n "$aar" ] || continue
  unpack "$aar" "$out/classes"
  d=$(aar_dir "$aar")
  # androidx 1.0.0 AARs (brought by Play services 17+ / Firebase) repeat the support library 28.0.0
  # resources under the same names; aapt refuses the duplicate attrs, so only their classes and R are kept
  if [[ "$aar" =~ $skip_res ]]; then :;
  elif [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res_args+=(-S "$d/res"); fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  # a library needs an R class of its own package when its R.txt lists symbols
  if [ -n "$p" ] && [ "$p" != "$pkg" ] && [ -s "$d/R.txt" ]; then extra+=("$p"); fi
done
for aar in "${all_aars[@]}"; do
  [ -n "$aar" ] || continue
  case ":$(cat "$out/aar-main.txt" 2>/dev/null):" in *":$aar:"*) continue;; esac
  unpack "$aar" "$out/test-classes"
done

extra_arg=()
if [ ${#extra[@]} -gt 0 ]; then
  extra_arg=(--extra-packages "$(printf '%s\n' "${extra[@]}" | sort -u | paste -sd:)")
fi
assets_arg=()
[ -d "$base/src/main/assets" ] && assets_arg=(-A "$base/src/main/assets")

rm -rf "$gen"; mkdir -p "$gen"
aapt package -f -m --auto-add-overlay \
  -M "$manifest" -I "$framework" "${res_args[@]}" "${assets_arg[@]}" \
  -J "$gen" -F "$out/resources.ap_" "${extra_arg[@]}"

cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$manifest
android_resource_apk=$out/resources.ap_
android_custom_package=$pkg
PROPS
