/*
 * Native side of com.misanor.connector.JNIConnector: a serial connector. The name handed to
 * Openj is the path of the reader's device node (a tty such as /dev/ttyACM0, or a link to a
 * pseudo-terminal); the node is worked in raw 8-bit mode. One connector per process.
 */
#include <jni.h>

#include <errno.h>
#include <fcntl.h>
#include <poll.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <sys/ioctl.h>
#include <termios.h>
#include <time.h>
#include <unistd.h>

/* values of JNIConnector's constants */
#define TYPE_SERIAL 4
#define WR 0
#define RD 1
#define PURGE 100
#define TIMEOUT (-1)
#define INTERRUPTED (-100)
#define DEV_REMOVED (-101)
#define IO_CLAIM 0x1002
#define IO_RELEASE 0x1003

/* a message is whole once the line has been quiet this long */
#define QUIET_MS 40

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t changed = PTHREAD_COND_INITIALIZER; /* device back, turn free, interrupt */
static char *path;            /* node's path while opened, else NULL */
static int fd = -1;           /* -1 while the device is away */
static int reported = 1;      /* what readEventj last told: 1 present, 0 away */
static int type;              /* connector type found at open */
static unsigned long rdGen, wrGen; /* bumped by each interrupt */
static int reading;           /* a thread is reading the line */
static int wake[2] = {-1, -1}; /* wakes the reading thread out of poll */

static long long nowMs(void)
{
	struct timespec ts;
	clock_gettime(CLOCK_MONOTONIC, &ts);
	return ts.tv_sec * 1000LL + ts.tv_nsec / 1000000;
}

/* milliseconds left before deadline (-1: forever) */
static int remaining(long long deadline)
{
	if (deadline < 0)
		return -1;
	long long left = deadline - nowMs();
	return left > 0 ? (int) left : 0;
}

/* waits, lock held, until changed is signalled or ms pass (-1: no limit) */
static void waitChanged(int ms)
{
	if (ms < 0) {
		pthread_cond_wait(&changed, &lock);
		return;
	}
	struct timespec ts;
	clock_gettime(CLOCK_REALTIME, &ts);
	ts.tv_sec += ms / 1000;
	ts.tv_nsec += (ms % 1000) * 1000000L;
	if (ts.tv_nsec >= 1000000000) {
		ts.tv_sec++;
		ts.tv_nsec -= 1000000000;
	}
	pthread_cond_timedwait(&changed, &lock, &ts);
}

static void wakeReader(void)
{
	if (wake[1] >= 0 && write(wake[1], "", 1) < 0) {
		/* the pipe is full: the reader wakes anyway */
	}
	pthread_cond_broadcast(&changed);
}

static int openNode(const char *name)
{
	int f = open(name, O_RDWR | O_NOCTTY | O_NONBLOCK);
	if (f < 0)
		return -1;
	if (isatty(f)) {
		struct termios tio;
		if (tcgetattr(f, &tio) == 0) {
			cfmakeraw(&tio);
			tio.c_cflag |= CLOCAL | CREAD;
			tcsetattr(f, TCSANOW, &tio);
		}
		tcflush(f, TCIFLUSH); /* what the line held before it was opened is stale */
		type = TYPE_SERIAL;
	} else {
		type = 0;
	}
	return f;
}

/* called with the lock held: the device went away */
static void dropNode(void)
{
	if (fd >= 0) {
		close(fd);
		fd = -1;
		wakeReader();
	}
}

static void closeAll(void)
{
	dropNode();
	free(path);
	path = NULL;
	rdGen++;
	wrGen++;
	wakeReader();
}

JNIEXPORT jboolean JNICALL Java_com_misanor_connector_JNIConnector_Openj(JNIEnv *env, jobject obj, jstring name)
{
	if (name == NULL)
		return JNI_FALSE;
	const char *cname = (*env)->GetStringUTFChars(env, name, NULL);
	if (cname == NULL)
		return JNI_FALSE;
	pthread_mutex_lock(&lock);
	closeAll();
	if (wake[0] < 0 && pipe(wake) == 0) {
		fcntl(wake[0], F_SETFL, O_NONBLOCK);
		fcntl(wake[1], F_SETFL, O_NONBLOCK);
	}
	fd = openNode(cname);
	if (fd >= 0) {
		path = strdup(cname);
		reported = 1;
	}
	pthread_mutex_unlock(&lock);
	(*env)->ReleaseStringUTFChars(env, name, cname);
	return fd >= 0 ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_misanor_connector_JNIConnector_Closej(JNIEnv *env, jobject obj)
{
	pthread_mutex_lock(&lock);
	closeAll();
	pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL Java_com_misanor_connector_JNIConnector_writej(JNIEnv *env, jobject obj, jbyteArray buf, jint timeout)
{
	jsize len = (*env)->GetArrayLength(env, buf);
	jbyte *data = (*env)->GetByteArrayElements(env, buf, NULL);
	long long deadline = timeout < 0 ? -1 : nowMs() + timeout;
	int done = 0, ret = 0;

	pthread_mutex_lock(&lock);
	unsigned long gen = wrGen;
	while (done < len) {
		if (gen != wrGen || path == NULL) {
			ret = INTERRUPTED;
			break;
		}
		if (fd < 0) {
			ret = DEV_REMOVED;
			break;
		}
		ssize_t n = write(fd, data + done, len - done);
		if (n > 0) {
			done += n;
			continue;
		}
		if (n < 0 && errno != EAGAIN && errno != EINTR) {
			dropNode();
			ret = DEV_REMOVED;
			break;
		}
		if (remaining(deadline) == 0) {
			ret = TIMEOUT;
			break;
		}
		waitChanged(10); /* the line is full: let it drain a little */
	}
	pthread_mutex_unlock(&lock);
	(*env)->ReleaseByteArrayElements(env, buf, data, JNI_ABORT);
	return ret == 0 ? done : ret;
}

/* waits for the turn to read, or for the device; lock held. 0 when it may read */
static int awaitTurn(unsigned long gen, long long deadline)
{
	while (reading || fd < 0) {
		if (gen != rdGen || path == NULL)
			return INTERRUPTED;
		int left = remaining(deadline);
		if (left == 0)
			return TIMEOUT;
		waitChanged(left);
	}
	return gen != rdGen ? INTERRUPTED : 0;
}

JNIEXPORT jint JNICALL Java_com_misanor_connector_JNIConnector_readj(JNIEnv *env, jobject obj, jbyteArray buf, jint timeout)
{
	jsize size = (*env)->GetArrayLength(env, buf);
	char *data = malloc(size > 0 ? size : 1);
	long long deadline = timeout < 0 ? -1 : nowMs() + timeout;
	int got = 0, ret;
	char drain[64];

	pthread_mutex_lock(&lock);
	unsigned long gen = rdGen;
	for (;;) {
		ret = awaitTurn(gen, deadline);
		if (ret != 0)
			break;
		reading = 1;
		int line = fd;
		pthread_mutex_unlock(&lock);

		/* after the first byte, read on until the line is quiet */
		struct pollfd pfd[2] = {{line, POLLIN, 0}, {wake[0], POLLIN, 0}};
		int wait = got > 0 ? QUIET_MS : remaining(deadline);
		int n = poll(pfd, 2, wait);
		if (pfd[1].revents & POLLIN)
			while (read(wake[0], drain, sizeof drain) > 0)
				;

		pthread_mutex_lock(&lock);
		reading = 0;
		pthread_cond_broadcast(&changed);
		if (gen != rdGen || path == NULL) {
			ret = INTERRUPTED;
			break;
		}
		if (line != fd) {
			if (got > 0) {
				ret = got;
				break;
			}
			continue; /* the device went away meanwhile: wait for it */
		}
		if (n == 0) {
			ret = got > 0 ? got : TIMEOUT;
			break;
		}
		if (pfd[0].revents & POLLIN) {
			ssize_t r = read(fd, data + got, size - got);
			if (r > 0) {
				got += r;
				if (got >= size) {
					ret = got;
					break;
				}
				continue;
			}
			if (r < 0 && (errno == EAGAIN || errno == EINTR))
				continue;
			dropNode();
		} else if (pfd[0].revents & (POLLHUP | POLLERR | POLLNVAL)) {
			dropNode();
		}
		if (got > 0) {
			ret = got;
			break;
		}
	}
	pthread_mutex_unlock(&lock);
	if (got > 0 && ret == got)
		(*env)->SetByteArrayRegion(env, buf, 0, got, (jbyte *) data);
	free(data);
	return ret;
}

JNIEXPORT jboolean JNICALL Java_com_misanor_connector_JNIConnector_interruptj(JNIEnv *env, jobject obj, jint rdwr)
{
	pthread_mutex_lock(&lock);
	if (rdwr == RD)
		rdGen++;
	else if (rdwr == WR)
		wrGen++;
	else if (rdwr == PURGE && fd >= 0)
		tcflush(fd, TCIOFLUSH);
	wakeReader();
	pthread_mutex_unlock(&lock);
	return JNI_TRUE;
}

JNIEXPORT jint JNICALL Java_com_misanor_connector_JNIConnector_ioctrlj(JNIEnv *env, jobject obj, jlong cmd, jlong arg)
{
	int ret = -1;
	pthread_mutex_lock(&lock);
	if (fd >= 0 && cmd == IO_CLAIM)
		ret = ioctl(fd, TIOCEXCL);
	else if (fd >= 0 && cmd == IO_RELEASE)
		ret = ioctl(fd, TIOCNXCL);
	pthread_mutex_unlock(&lock);
	return ret == 0 ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_com_misanor_connector_JNIConnector_getTypej(JNIEnv *env, jobject obj)
{
	return type;
}

JNIEXPORT void JNICALL Java_com_misanor_connector_JNIConnector_setEncryptionj(JNIEnv *env, jobject obj, jint level)
{
	/* the reader encrypts on its own: the serial line carries its bytes as they are */
}

/* 0 once when the device goes away, 1 once when it is back, -1 when nothing changed */
JNIEXPORT jint JNICALL Java_com_misanor_connector_JNIConnector_readEventj(JNIEnv *env, jobject obj)
{
	int ret = -1;
	pthread_mutex_lock(&lock);
	if (path != NULL && fd >= 0) {
		struct pollfd pfd = {fd, 0, 0};
		if (access(path, F_OK) != 0 || (poll(&pfd, 1, 0) > 0 && (pfd.revents & (POLLHUP | POLLERR | POLLNVAL))))
			dropNode();
	}
	if (path != NULL && fd < 0) {
		if (reported) {
			reported = 0;
			ret = 0;
		} else if (access(path, F_OK) == 0 && (fd = openNode(path)) >= 0) {
			reported = 1;
			wakeReader();
			ret = 1;
		}
	}
	pthread_mutex_unlock(&lock);
	return ret;
}
