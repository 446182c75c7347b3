/*
 * Stand-in for libsevenzip, the 7-Zip based JNI library behind com.multi.emulator.utility.Un7zip,
 * which cannot be had. It reads 7z and rar archives through libarchive.
 *
 * setArchiveFile reads the entry list once. Every entry counts as an item, folders too (as in
 * 7-Zip); extracting a folder item makes the folder. When the archive cannot be opened or its
 * list cannot be read to the end, one last item without a name stands for the error, so that
 * extract7z fails on it (getItemName gives null) instead of reporting an empty success.
 */
#include <jni.h>
#include <archive.h>
#include <archive_entry.h>
#include <errno.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

static char *archive_path;
static char **names;
static int num_items;
/* Kept open between extractItem calls, so that items taken in order are read in one pass. */
static struct archive *reader;
static int next_index;

static struct archive *open_archive(void)
{
	struct archive *a = archive_read_new();

	archive_read_support_format_7zip(a);
	archive_read_support_format_rar(a);
	archive_read_support_format_rar5(a);
	if (archive_read_open_filename(a, archive_path, 65536) != ARCHIVE_OK) {
		archive_read_free(a);
		return NULL;
	}
	return a;
}

static void close_reader(void)
{
	if (reader)
		archive_read_free(reader);
	reader = NULL;
	next_index = 0;
}

static void add_name(const char *name)
{
	names = realloc(names, (num_items + 1) * sizeof *names);
	names[num_items++] = name ? strdup(name) : NULL;
}

/* Makes every folder above path. */
static void make_parents(const char *path)
{
	char *p = strdup(path);

	for (char *s = strchr(p, '/'); s; s = strchr(s + 1, '/')) {
		*s = '\0';
		mkdir(p, 0777);
		*s = '/';
	}
	free(p);
}

static int write_entry(struct archive_entry *e, const char *path)
{
	char buf[65536];
	la_ssize_t n;
	FILE *f;

	make_parents(path);
	if (archive_entry_filetype(e) == AE_IFDIR)
		return mkdir(path, 0777) == 0 || errno == EEXIST;
	f = fopen(path, "wb");
	if (!f)
		return 0;
	while ((n = archive_read_data(reader, buf, sizeof buf)) > 0)
		if (fwrite(buf, 1, n, f) != (size_t)n)
			break;
	if (fclose(f) != 0)
		n = -1;
	return n == 0;
}

JNIEXPORT void JNICALL Java_com_multi_emulator_utility_Un7zip_setArchiveFile(JNIEnv *env, jclass cls, jstring filePath)
{
	const char *path = (*env)->GetStringUTFChars(env, filePath, NULL);
	struct archive *a;
	struct archive_entry *e;
	int r = ARCHIVE_FATAL;

	close_reader();
	for (int i = 0; i < num_items; i++)
		free(names[i]);
	free(names);
	names = NULL;
	num_items = 0;
	free(archive_path);
	archive_path = strdup(path);
	(*env)->ReleaseStringUTFChars(env, filePath, path);

	a = open_archive();
	if (a) {
		while ((r = archive_read_next_header(a, &e)) == ARCHIVE_OK || r == ARCHIVE_WARN) {
			const char *name = archive_entry_pathname_utf8(e);
			add_name(name ? name : archive_entry_pathname(e));
		}
		archive_read_free(a);
	}
	if (r != ARCHIVE_EOF)
		add_name(NULL);
}

JNIEXPORT jint JNICALL Java_com_multi_emulator_utility_Un7zip_getNumItems(JNIEnv *env, jclass cls)
{
	return num_items;
}

JNIEXPORT jstring JNICALL Java_com_multi_emulator_utility_Un7zip_getItemName(JNIEnv *env, jclass cls, jint index)
{
	if (index < 0 || index >= num_items || !names[index])
		return NULL;
	return (*env)->NewStringUTF(env, names[index]);
}

/* The part of the last path element after its last dot, "" when it has none. */
JNIEXPORT jstring JNICALL Java_com_multi_emulator_utility_Un7zip_getItemExtension(JNIEnv *env, jclass cls, jint index)
{
	const char *base, *dot;

	if (index < 0 || index >= num_items || !names[index])
		return NULL;
	base = strrchr(names[index], '/');
	base = base ? base + 1 : names[index];
	dot = strrchr(base, '.');
	return (*env)->NewStringUTF(env, dot ? dot + 1 : "");
}

JNIEXPORT jboolean JNICALL Java_com_multi_emulator_utility_Un7zip_extractItem(JNIEnv *env, jclass cls, jint index, jstring extractFileName)
{
	struct archive_entry *e = NULL;
	const char *path;
	int ok;

	if (index < 0 || index >= num_items || !names[index])
		return JNI_FALSE;
	if (!reader || index < next_index) {
		close_reader();
		reader = open_archive();
		if (!reader)
			return JNI_FALSE;
	}
	while (next_index <= index) {
		int r = archive_read_next_header(reader, &e);
		if (r != ARCHIVE_OK && r != ARCHIVE_WARN) {
			close_reader();
			return JNI_FALSE;
		}
		next_index++;
	}
	path = (*env)->GetStringUTFChars(env, extractFileName, NULL);
	ok = write_entry(e, path);
	(*env)->ReleaseStringUTFChars(env, extractFileName, path);
	if (!ok)
		close_reader();
	return ok ? JNI_TRUE : JNI_FALSE;
}
