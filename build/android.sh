#!/bin/bash
# Android build steps that Maven has no plugin for (see ../shared/BUILD.md): unpack the AARs onto the
# class path, rewrite the two res forms that aapt v1 rejects, and make R for the app and every library
# with Debian's aapt. "test" unpacks the test AARs, points Robolectric at the resources, and makes the
# stand-in server's self-signed key and the hosts file that maps its names to this machine.
set -euo pipefail
kind=$1; fw=$2; t=target
unpack() { # $1 = folder of AARs, $2 = class output
  for aar in "$1"/*.aar; do
    d=$t/aar/$(basename "$aar" .aar); rm -rf "$d"; mkdir -p "$d"; unzip -qo "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do if [ -f "$j" ]; then unzip -qo "$j" -d "$2"; fi; done
  done
  rm -f "$2/META-INF/MANIFEST.MF"
}
if [ "$kind" = main ]; then
  mkdir -p $t/classes $t/assets; rm -rf $t/r; mkdir -p $t/r
  unpack $t/aars/main $t/classes
  res=(); pkgs=()
  for aar in $t/aars/main/*.aar; do
    d=$t/aar/$(basename "$aar" .aar)
    if [ -d "$d/res" ]; then
      find "$d/res" -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g; /<attr name="android:lStar"\s*\/>/d' {} +
      res+=(-S "$d/res")
    fi
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  done
  aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I "$fw" -J $t/r -F $t/resources.ap_ --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
  javac -nowarn -d $t/classes $(find $t/r -name R.java)
else
  mkdir -p $t/test-classes/com/android/tools $t/standin
  unpack $t/aars/test $t/test-classes
  printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_merged_assets=%s\nandroid_custom_package=ro.zenleza.bms\n' \
    "$PWD/$t/resources.ap_" "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/assets" > $t/test-classes/com/android/tools/test_config.properties
  [ -f $t/standin/standin.p12 ] || keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 \
    -dname CN=bms.vendor.example -ext SAN=dns:bms.vendor.example,dns:updates.example -storetype PKCS12 \
    -keystore $t/standin/standin.p12 -storepass standin -keypass standin 2>/dev/null
  printf '127.0.0.1 bms.vendor.example updates.example localhost\n' > $t/standin/hosts
fi
