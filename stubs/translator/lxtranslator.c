/*
 * Stand-in for the native Lx translator (vcl50, cc3250mt, mii_rep, L0_Translator_2_ForMiiRep and
 * LxTrJNI), which can't be had: it does not translate Lx. It checks its arguments, the repository
 * folder and the "transformation NAME;" line, and writes a Java class named after the .lx file
 * whose main prints NAME. Results: 0 done, 1 repository not opened, 3 translation problem,
 * 4 an argument is null. Built into each of the five libraries by eclipse.sh.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

/* Reads the transformation name of the .lx file into name[256]; returns 0 when there is none. */
static int transformation_name(const char *lx_file, char *name)
{
	char line[1024], end = 0;
	int found = 0;
	FILE *in = fopen(lx_file, "r");
	if (in == NULL)
		return 0;
	while (!found && fgets(line, sizeof line, in) != NULL)
		found = sscanf(line, " transformation %255[A-Za-z0-9_] %c", name, &end) == 2 && end == ';';
	fclose(in);
	return found;
}

/* The file name of path without its folder and its last extension. */
static void base_name(const char *path, char *base, size_t size)
{
	const char *slash = strrchr(path, '/');
	char *dot;
	snprintf(base, size, "%s", slash == NULL ? path : slash + 1);
	dot = strrchr(base, '.');
	if (dot != NULL)
		*dot = '\0';
}

static int translate(const char *lx_file, const char *java_out_dir, const char *package,
		const char *rep_folder, char *base, size_t base_size)
{
	char name[256], path[4096];
	FILE *out;

	snprintf(path, sizeof path, "%s/data.xml", rep_folder);
	out = fopen(path, "r");
	if (out == NULL)
		return 1;
	fclose(out);

	if (!transformation_name(lx_file, name))
		return 3;
	base_name(lx_file, base, base_size);
	snprintf(path, sizeof path, "%s/%s.java", java_out_dir, base);
	out = fopen(path, "w");
	if (out == NULL)
		return 3;
	fprintf(out, "package %s;\n\npublic class %s {\n"
			"\tpublic static void main(String[] args) {\n"
			"\t\tSystem.out.println(\"%s\");\n\t}\n}\n", package, base, name);
	fclose(out);
	return 0;
}

JNIEXPORT jint JNICALL Java_lv_lu_mii_lx_compiler_LxToJavaTranslator_translateEMF(JNIEnv *env,
		jclass clazz, jstring lxFilePath, jstring javaOutDir, jstring javaPackageName,
		jstring outDir, jstring miiRepFolder)
{
	const char *s[4];
	char base[256];
	jint result;
	if (!lxFilePath || !javaOutDir || !javaPackageName || !outDir || !miiRepFolder)
		return 4;
	s[0] = (*env)->GetStringUTFChars(env, lxFilePath, NULL);
	s[1] = (*env)->GetStringUTFChars(env, javaOutDir, NULL);
	s[2] = (*env)->GetStringUTFChars(env, javaPackageName, NULL);
	s[3] = (*env)->GetStringUTFChars(env, miiRepFolder, NULL);
	result = translate(s[0], s[1], s[2], s[3], base, sizeof base);
	(*env)->ReleaseStringUTFChars(env, lxFilePath, s[0]);
	(*env)->ReleaseStringUTFChars(env, javaOutDir, s[1]);
	(*env)->ReleaseStringUTFChars(env, javaPackageName, s[2]);
	(*env)->ReleaseStringUTFChars(env, miiRepFolder, s[3]);
	return result;
}

JNIEXPORT jint JNICALL Java_lv_lu_mii_lx_compiler_LxToJavaTranslator_translateJGralab(JNIEnv *env,
		jclass clazz, jstring lxFilePath, jstring javaOutDir, jstring javaPackageName,
		jstring tgSchemaPackage, jstring tgFile, jstring miiRepFolder)
{
	const char *s[6];
	char base[256];
	jint result;
	FILE *tg;
	if (!lxFilePath || !javaOutDir || !javaPackageName || !tgSchemaPackage || !tgFile
			|| !miiRepFolder)
		return 4;
	s[0] = (*env)->GetStringUTFChars(env, lxFilePath, NULL);
	s[1] = (*env)->GetStringUTFChars(env, javaOutDir, NULL);
	s[2] = (*env)->GetStringUTFChars(env, javaPackageName, NULL);
	s[3] = (*env)->GetStringUTFChars(env, tgSchemaPackage, NULL);
	s[4] = (*env)->GetStringUTFChars(env, tgFile, NULL);
	s[5] = (*env)->GetStringUTFChars(env, miiRepFolder, NULL);
	result = translate(s[0], s[1], s[2], s[5], base, sizeof base);
	if (result == 0) {
		tg = fopen(s[4], "w");
		if (tg == NULL) {
			result = 3;
		} else {
			fprintf(tg, "TGraph 2;\nSchema %s.%sSchema;\n", s[3], base);
			fclose(tg);
		}
	}
	(*env)->ReleaseStringUTFChars(env, lxFilePath, s[0]);
	(*env)->ReleaseStringUTFChars(env, javaOutDir, s[1]);
	(*env)->ReleaseStringUTFChars(env, javaPackageName, s[2]);
	(*env)->ReleaseStringUTFChars(env, tgSchemaPackage, s[3]);
	(*env)->ReleaseStringUTFChars(env, tgFile, s[4]);
	(*env)->ReleaseStringUTFChars(env, miiRepFolder, s[5]);
	return result;
}
