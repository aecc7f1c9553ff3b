/*
 * Native part of com.pelviza.serial.ports.COMPorts, for Windows only.
 * Cross-built into comports.dll by the pom's "comports" profile.
 */
#include <jni.h>
#include <windows.h>

/*
 * Returns true when the port named by portName (such as \\.\COM3) exists: it opens, or it is
 * already open elsewhere (access denied or sharing violation).
 */
JNIEXPORT jboolean JNICALL Java_com_pelviza_serial_ports_COMPorts_getPorts(JNIEnv *env, jobject obj, jstring portName)
{
	const char *name = (*env)->GetStringUTFChars(env, portName, NULL);
	HANDLE handle;
	DWORD error;
	jboolean exists;

	if (name == NULL)
	{
		return JNI_FALSE;
	}
	handle = CreateFileA(name, GENERIC_READ | GENERIC_WRITE, 0, NULL, OPEN_EXISTING, 0, NULL);
	if (handle != INVALID_HANDLE_VALUE)
	{
		CloseHandle(handle);
		exists = JNI_TRUE;
	}
	else
	{
		error = GetLastError();
		exists = (error == ERROR_ACCESS_DENIED || error == ERROR_SHARING_VIOLATION) ? JNI_TRUE : JNI_FALSE;
	}
	(*env)->ReleaseStringUTFChars(env, portName, name);
	return exists;
}
