#!/usr/bin/env bash
# Android part of the Maven build (generate-sources): unpacks the AARs that maven-dependency-plugin
# copied to TARGET/aars, links the resources with Debian's aapt into R.java and a resource apk for
# Robolectric, builds the native library stand-in from stubs/native and makes the stand-in server's
# TLS keystore. Usage: android-build.sh TARGET
set -euo pipefail
target=$1
root=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk

if ! command -v aapt >/dev/null || [ ! -f "$framework" ]; then
    apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res
fi

# AARs: classes.jar and libs/*.jar go to target/classes (so they are on the compile and test
# class paths); each non-empty res folder goes to aapt, and its package gets an R.
aar_res=()
packages=com.ralleren.sdk
mkdir -p "$target/classes" "$target/aar"
for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$target/aar/$name"
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"
        done
        # aapt 1 rejects <id name="x"/> in values files.
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} + 2>/dev/null || true
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        aar_res+=(-S "$dir/res")
        packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
    fi
done

gen="$target/generated-sources/r"
mkdir -p "$gen"
aapt package -f -m --auto-add-overlay \
    -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${aar_res[@]}" \
    -I "$framework" -J "$gen" -F "$target/resources.ap_" --extra-packages "$packages"

config="$target/test-classes/com/android/tools"
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=com.ralleren.app
PROPS

# The native library stand-in (stubs/native).
java_home=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
mkdir -p "$target/native"
gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" \
    "$root"/stubs/native/*.c -o "$target/native/libRallerenNativeSDK-5.1.so"

# The stand-in server's certificate: its SAN lists every fixed host the code calls.
standin="$target/standin"
if [ ! -f "$standin/standin-trust.p12" ]; then
    mkdir -p "$standin"
    san="dns:2fa.example,dns:2fa.auth-provider.example,dns:2fa.service.example,dns:auth.example,dns:api.example,dns:analytics.example"
    keytool -genkeypair -keystore "$standin/standin.p12" -storetype PKCS12 -storepass changeit \
        -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=stand-in" -ext "SAN=$san" >/dev/null 2>&1
    keytool -exportcert -keystore "$standin/standin.p12" -storepass changeit -alias standin -file "$standin/standin.cer" >/dev/null 2>&1
    keytool -importcert -noprompt -keystore "$standin/standin-trust.p12" -storetype PKCS12 -storepass changeit \
        -alias standin -file "$standin/standin.cer" >/dev/null 2>&1
fi
