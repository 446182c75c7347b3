#!/usr/bin/env bash
# Builds the JNI stand-ins of stubs/native into $1 (target/native) with the JDK whose root is $2.
# Called by the Maven build (antrun, generate-sources); each library name the Java code loads with
# System.loadLibrary gets its own file, so that every name is found on java.library.path.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
out=$1; jdk=$2
mkdir -p "$out"
cc() { local name=$1; shift; gcc -shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux" -o "$out/lib$name.so" "$@"; }

# the phone's CPU: NEON present, so the same cores load on Arm and x86
cc cpu_features "$here/cpu_features.c"

# the emulator cores: one source, built once per library name with the class it serves
core() { cc "$1" -DCORE_CLASS="$2" -DCORE_SYSTEM="\"$3\"" "$here/emu_core.c"; }
core cpce  com_multi_emulator_emu_core_EmuPCE  PCE
core cpsp  com_multi_emulator_emu_core_EmuPSP  PSP
core cpsx  com_multi_emulator_emu_core_EmuPSX  PSX
core csnes com_multi_emulator_emu_core_EmuSNES SNES
core cwsc  com_multi_emulator_emu_core_EmuWSC  WSC
for sys in gba gbc md nes; do
  cls=com_cyderel_retrobox_emu_core_Emu$(echo $sys | tr a-z A-Z)
  core emu_$sys      $cls $(echo $sys | tr a-z A-Z)
  core emu_${sys}_neon $cls $(echo $sys | tr a-z A-Z)
done
core emu_n64 com_cyderel_retrobox_emu_core_EmuN64 N64
core emu_nds com_cyderel_retrobox_emu_core_EmuNDS NDS

# 7z and rar through Debian's libarchive
cc sevenzip "$here/sevenzip.c" -larchive

# ECM back to a raw CD image
cc ecm_dec      "$here/ecm_dec.c"
cc ecm_dec_neon "$here/ecm_dec.c"
