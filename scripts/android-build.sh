#!/usr/bin/env bash
# Build step run by Maven (antrun, generate-sources): unpacks the AndroidX and Play services AARs
# onto the class path, makes R and the resource apk with Debian's aapt, and builds the native
# stand-in library "game" (stubs/native) with gcc.
# Arguments: the build directory (target) and java.home.
set -euo pipefail
target=$1
java_home=$2
aars=$target/aars
unpacked=$target/aars-unpacked
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/native" "$unpacked"

res_args=()
extra_packages=()
for aar in "$aars"/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$unpacked/$name
    rm -rf "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -x 'META-INF/*' -d "$target/classes"
    done
    if [ -d "$dir/res" ]; then
        # aapt v1 rejects <id name=..> in values files
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g; s/<\/id>/<\/item>/g' {} +
        res_args+=(-S "$dir/res")
    fi
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    # androidx.lifecycle.runtime's R is the project's own (src/main/java)
    if [ -s "$dir/R.txt" ] && [ -n "$package" ] && [ "$package" != "androidx.lifecycle.runtime" ]; then
        extra_packages+=("$package")
    fi
done

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${extra_packages[*]}")" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"

gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" \
    stubs/native/game.c -o "$target/native/libgame.so"
