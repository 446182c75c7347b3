/* Stand-in for the phone's CPU feature probe (libcpu_features): it answers that NEON is present,
 * so the same emulator cores load on Arm and x86 hosts. */
#include <jni.h>

JNIEXPORT jboolean JNICALL Java_com_multi_emulator_utility_CpuFeatures_isSupportNeon(JNIEnv *env, jclass cls)
{
	return JNI_TRUE;
}
