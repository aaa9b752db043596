/*
 * Stand-in for the native NCP single sign-on client library behind
 * com.novell.security.sso.ncp.SSOWrap, which can't be had here. It defines the ten natives and
 * keeps one store per (object, tree) in memory for the life of the process: secrets with their
 * times in seconds and enhanced-protection password, master password and hint.
 *
 * Arguments as NCPSecret and NCPSecretStore pass them:
 *   addSecretID(id, flags, object, tree)              removeSecretID(id, flags, object, tree)
 *   writeSecret(id, flags, value, erPassword, object, tree)
 *   readSecret(id, flags, erPassword, object, tree, int[5] out: status, created, accessed,
 *              modified, error)
 *   getServiceInfo(flags, object, tree, String[1] out: hint, int[9] out: client version, server
 *              version, client and server crypto strength, secrets, locked (0: nothing locks a
 *              store here), hidden, status, enumeration buffer length)
 *   enumerateSecretIDs(scope, ID prefix ("" = all), 0, object, tree, buffer size): IDs
 *              separated by '*'
 *   removeSecretStore(flags, object, tree)
 *   setMasterPassword(flags, object, password, hint, tree)
 *   unlockSecrets(flags, object, tree, password, null)
 *   getVGOData(ID, data, data): this stand-in holds no such data and answers -801.
 * A null object or tree is the empty one. Error codes: -801 no such secret, -810 an ID that
 * exists already, -832 a missing or wrong enhanced-protection password, -816 a wrong master
 * password. A secret with an enhanced-protection password has status 0x21 and counts as hidden.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define NO_SUCH_SECRET -801
#define ID_EXISTS -810
#define BAD_ER_PASSWORD -832
#define BAD_PASSWORD -816

struct secret {
	char *id;
	jbyte *value;
	jsize length;
	char *password;
	jint created, accessed, modified;
	struct secret *next;
};

struct store {
	char *object, *tree, *master, *hint;
	struct secret *secrets;
	struct store *next;
};

static struct store *stores;

/* A copy of the Java string, "" for null; free it with free. */
static char *text(JNIEnv *env, jstring s)
{
	const char *chars;
	char *copy;
	if (s == NULL)
		return strdup("");
	chars = (*env)->GetStringUTFChars(env, s, NULL);
	copy = strdup(chars);
	(*env)->ReleaseStringUTFChars(env, s, chars);
	return copy;
}

static struct store *find_store(JNIEnv *env, jstring object, jstring tree)
{
	char *o = text(env, object), *t = text(env, tree);
	struct store *s;
	for (s = stores; s != NULL; s = s->next)
		if (strcmp(s->object, o) == 0 && strcmp(s->tree, t) == 0) {
			free(o);
			free(t);
			return s;
		}
	s = calloc(1, sizeof *s);
	s->object = o;
	s->tree = t;
	s->hint = strdup("");
	s->next = stores;
	stores = s;
	return s;
}

/* The link that points at the secret with the ID, or at the end of the list. */
static struct secret **find_secret(JNIEnv *env, struct store *s, jstring id)
{
	char *i = text(env, id);
	struct secret **p;
	for (p = &s->secrets; *p != NULL && strcmp((*p)->id, i) != 0; p = &(*p)->next)
		;
	free(i);
	return p;
}

static void free_secret(struct secret *secret)
{
	free(secret->id);
	free(secret->value);
	free(secret->password);
	free(secret);
}

static jint now(void)
{
	return (jint) time(NULL);
}

JNIEXPORT jint JNICALL Java_com_novell_security_sso_ncp_SSOWrap_addSecretID(JNIEnv *env, jclass cls,
	jstring id, jint flags, jstring object, jstring tree)
{
	struct secret **p = find_secret(env, find_store(env, object, tree), id);
	if (*p != NULL)
		return ID_EXISTS;
	*p = calloc(1, sizeof **p);
	(*p)->id = text(env, id);
	(*p)->created = (*p)->accessed = (*p)->modified = now();
	return 0;
}

JNIEXPORT jint JNICALL Java_com_novell_security_sso_ncp_SSOWrap_removeSecretID(JNIEnv *env, jclass cls,
	jstring id, jint flags, jstring object, jstring tree)
{
	struct secret **p = find_secret(env, find_store(env, object, tree), id);
	struct secret *gone = *p;
	if (gone == NULL)
		return NO_SUCH_SECRET;
	*p = gone->next;
	free_secret(gone);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_novell_security_sso_ncp_SSOWrap_writeSecret(JNIEnv *env, jclass cls,
	jstring id, jint flags, jbyteArray value, jstring password, jstring object, jstring tree)
{
	struct secret *secret = *find_secret(env, find_store(env, object, tree), id);
	if (secret == NULL)
		return NO_SUCH_SECRET;
	free(secret->value);
	free(secret->password);
	secret->length = (*env)->GetArrayLength(env, value);
	secret->value = malloc(secret->length + 1);
	(*env)->GetByteArrayRegion(env, value, 0, secret->length, secret->value);
	secret->password = password == NULL ? NULL : text(env, password);
	secret->modified = now();
	return 0;
}

JNIEXPORT jbyteArray JNICALL Java_com_novell_security_sso_ncp_SSOWrap_readSecret(JNIEnv *env, jclass cls,
	jstring id, jint flags, jstring password, jstring object, jstring tree, jintArray aux)
{
	struct secret *secret = *find_secret(env, find_store(env, object, tree), id);
	jint out[5] = {0, 0, 0, 0, 0};
	jbyteArray value;
	char *given = NULL;
	if (secret == NULL) {
		out[4] = NO_SUCH_SECRET;
		(*env)->SetIntArrayRegion(env, aux, 0, 5, out);
		return (*env)->NewByteArray(env, 0);
	}
	if (password != NULL)
		given = text(env, password);
	if (secret->password != NULL && (given == NULL || strcmp(given, secret->password) != 0)) {
		out[4] = BAD_ER_PASSWORD;
		value = (*env)->NewByteArray(env, 0);
	} else {
		secret->accessed = now();
		value = (*env)->NewByteArray(env, secret->length);
		(*env)->SetByteArrayRegion(env, value, 0, secret->length, secret->value);
	}
	free(given);
	out[0] = secret->password != NULL ? 0x21 : 0;
	out[1] = secret->created;
	out[2] = secret->accessed;
	out[3] = secret->modified;
	(*env)->SetIntArrayRegion(env, aux, 0, 5, out);
	return value;
}

/* The IDs that start with the prefix, separated by '*'; free it with free. */
static char *list_ids(struct store *s, const char *prefix)
{
	size_t size = 1;
	struct secret *secret;
	char *ids;
	for (secret = s->secrets; secret != NULL; secret = secret->next)
		size += strlen(secret->id) + 1;
	ids = calloc(size, 1);
	for (secret = s->secrets; secret != NULL; secret = secret->next)
		if (strncmp(secret->id, prefix, strlen(prefix)) == 0) {
			if (ids[0] != '\0')
				strcat(ids, "*");
			strcat(ids, secret->id);
		}
	return ids;
}

JNIEXPORT jint JNICALL Java_com_novell_security_sso_ncp_SSOWrap_getServiceInfo(JNIEnv *env, jclass cls,
	jint flags, jstring object, jstring tree, jobjectArray strings, jintArray ints)
{
	struct store *s = find_store(env, object, tree);
	struct secret *secret;
	char *ids = list_ids(s, "");
	jint out[9] = {0x302, 0x302, 3, 3, 0, 0, 0, 0, 0};
	for (secret = s->secrets; secret != NULL; secret = secret->next) {
		out[4]++;
		if (secret->password != NULL)
			out[6]++;
	}
	out[8] = strlen(ids) + 1;
	free(ids);
	(*env)->SetIntArrayRegion(env, ints, 0, 9, out);
	(*env)->SetObjectArrayElement(env, strings, 0, (*env)->NewStringUTF(env, s->hint));
	return 0;
}

JNIEXPORT jstring JNICALL Java_com_novell_security_sso_ncp_SSOWrap_enumerateSecretIDs(JNIEnv *env, jclass cls,
	jint scope, jstring prefix, jint flags, jstring object, jstring tree, jobject size)
{
	char *p = text(env, prefix);
	char *ids = list_ids(find_store(env, object, tree), p);
	jstring result = (*env)->NewStringUTF(env, ids);
	free(p);
	free(ids);
	return result;
}

JNIEXPORT jint JNICALL Java_com_novell_security_sso_ncp_SSOWrap_removeSecretStore(JNIEnv *env, jclass cls,
	jint flags, jstring object, jstring tree)
{
	struct store *s = find_store(env, object, tree);
	while (s->secrets != NULL) {
		struct secret *gone = s->secrets;
		s->secrets = gone->next;
		free_secret(gone);
	}
	free(s->master);
	free(s->hint);
	s->master = NULL;
	s->hint = strdup("");
	return 0;
}

JNIEXPORT jint JNICALL Java_com_novell_security_sso_ncp_SSOWrap_setMasterPassword(JNIEnv *env, jclass cls,
	jint flags, jstring object, jstring password, jstring hint, jstring tree)
{
	struct store *s = find_store(env, object, tree);
	free(s->master);
	free(s->hint);
	s->master = text(env, password);
	s->hint = text(env, hint);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_novell_security_sso_ncp_SSOWrap_unlockSecrets(JNIEnv *env, jclass cls,
	jint flags, jstring object, jstring tree, jstring password, jobjectArray authList)
{
	struct store *s = find_store(env, object, tree);
	char *given = text(env, password);
	int match = s->master != NULL && strcmp(s->master, given) == 0;
	free(given);
	return match ? 0 : BAD_PASSWORD;
}

JNIEXPORT jint JNICALL Java_com_novell_security_sso_ncp_SSOWrap_getVGOData(JNIEnv *env, jclass cls,
	jobject id, jbyteArray data, jbyteArray eData)
{
	return NO_SUCH_SECRET;
}
