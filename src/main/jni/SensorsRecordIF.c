/*
 * libSensorsRecordIF: the native side of jni/JNISupport and SensorsRecordIF, the log reader.
 *
 * THE RAW LOG FORMAT (what the logger writes; .CCT circuit logs, .TRG street logs)
 *
 * Plain ASCII text, one entry per line, each line ended by "\n" ("\r\n" is read too). A text
 * format is the plainest that a logger, a test or a Java program can write with a PrintWriter.
 *
 *   Line 1, the header:  <type>,<A lat>,<A lon>,<B lat>,<B lon>
 *     type   CCT (circuit) or TRG (street).
 *     A, B   the end points of the start/finish line in degrees; 9999 where no line is set.
 *   Every further line is one record, 31 comma-separated fields in this order:
 *     time    UTC time of the sample in milliseconds since 1970, from the GPS clock; empty when
 *             the logger had no time for it.
 *     lat,lon position in degrees; 9999 = no position.
 *     gps     GPS speed in knots (decimal).
 *     rpm,aps,tps,rspeed,fspeed,lean,pitch,rpress,fpress,wt,intt,fuel,accx,accy
 *             the machine's channels as whole numbers in the logger's raw units (SeriesDispInfo
 *             scales them for display: rpm/2.56 r/min, aps and tps/8.192 %, wheel speeds/64 m/s,
 *             lean/100-90 deg, pitch/100-300 deg/s, pressures/32 bar, wt and intt/1.6-30 C,
 *             fuel/100 cc, accx and accy/1000-7 g).
 *     gear,tcs,scs,lif,launch   small whole numbers; fabs,rabs   0 or 1.
 *     ain1,ain2                 the analogue inputs as decimals; empty where not connected.
 *     can226,can227,can511,can51b
 *             the 8 data bytes of the last CAN frames 0x226, 0x227, 0x511, 0x51B as 16 hex
 *             digits; empty where no such frame came.
 *   The logger writes a record every 100 ms.
 *   An old log ("DM" file) is the line "DM" followed by a raw log.
 *
 * The app stores a log as "HEAD", 8 bytes, the size N of the raw log (8 bytes, big-endian), the
 * N bytes of the raw log and then its attributes (util/SdFileIo). The functions below take the
 * path of such a stored file, or of a plain raw log (the recovered and split copies they write).
 *
 * Laps: the start/finish line is crossed where the segment between two consecutive positions
 * meets the segment A-B. A lap runs from one crossing to the next; the records before the first
 * crossing and after the last belong to no lap. A log that crosses the line less than twice has
 * no laps (0); its whole record then stands as lap 0.
 * Damaged: a record line that does not parse (a field count other than 31, a bad number, a CAN
 * field that is not 16 hex digits), or a cut-short end: a last line without its line end, or a
 * stored size N larger than the file holds. Readers skip such lines; a repaired copy leaves them
 * out. A first line that is not a header makes the file no log at all (RET_ERROR).
 * Clock never set: no record has a time (the logger never had GPS time). The time of such a log
 * is rebuilt from its file name, which the app makes from the log's start time (digits
 * yyyyMMddHHmmss in this order, other characters between them skipped; 2000-01-01 00:00:00
 * when the name has fewer digits), one record every 100 ms. Any record without a time, or with
 * a time before the one of the record ahead of it, is a broken time stamp for the readers.
 */
#define _DEFAULT_SOURCE
#include <jni.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <limits.h>

#define RET_NORMAL 0
#define RET_ERROR (-1)
#define RET_TIMESTAMP_ERROR (-2)
#define RET_READSIZE_OVER (-3)
#define RET_EMPTY (-4)
#define RET_DAMAGE_RECOVERY 0x40
#define RET_TIME_STAMP_RECOVERY 0x80
#define RET_LAPSPLIT_FAILED (-201)

#define FIELD_COUNT 31
#define NO_TIME LLONG_MIN
#define RECORD_INTERVAL_MS 100
#define CLOCK_ZERO_MS 946684800000LL /* 2000-01-01 00:00:00 UTC */
#define NO_POSITION 9999.0
#define MAX_LINE 1024

/* The key of util/CipherFileIo's shared files (AES-128, 16 ASCII bytes). */
static const char SECRET_KEY[] = "q7Lm2RxV9tKp4WcZ";

static const char *CHANNEL_FIELDS[14] = {"mRPM", "mAPS", "mTPS", "mRSPEED", "mFSPEED", "mLEAN",
        "mPITCH", "mRPRESS", "mFPRESS", "mWT", "mINTT", "mFUEL", "mACCX", "mACCY"};
static const char *FLAG_FIELDS[5] = {"mGEAR", "mTCS", "mSCS", "mLIF", "mLAUNCH"};
static const char *ABS_FIELDS[2] = {"mFABS", "mRABS"};
static const char *AIN_FIELDS[2] = {"mAIN1", "mAIN2"};
static const char *CAN_FIELDS[4] = {"mCAN0226", "mCAN0227", "mCAN0511", "mCAN051B"};

typedef struct {
    const char *text; /* the record's line in the log, for copies */
    int length;
    long long time;   /* NO_TIME when empty */
    double lat, lon, gps;
    int channel[14];
    int flag[7];      /* gear, tcs, scs, lif, launch, fabs, rabs */
    const char *ain[2];
    int ainLength[2];
    unsigned char can[4][8];
    int hasCan[4];
} Record;

typedef struct {
    int index;        /* the first record after the crossing */
    double time;
} Crossing;

typedef struct {
    char *buffer;
    const char *header;
    int headerLength;
    char type[4];
    double line[4];   /* A lat, A lon, B lat, B lon */
    Record *records;
    int count;
    Crossing *crossings;
    int crossingCount;
    int laps;
    int damaged;
    int timeless;     /* records without a time */
    int timeBack;     /* records timed before the record ahead */
    int hasAin[2];
} Log;

static int effective(double value) {
    return value < 1000.0;
}

static int has_position(const Record *record) {
    return effective(record->lat) && effective(record->lon);
}

/* A decimal number that fills the whole field. */
static int parse_number(const char *text, double *value) {
    char *end;
    if (*text == '\0' || strspn(text, "0123456789+-.eE") != strlen(text)) {
        return 0;
    }
    *value = strtod(text, &end);
    return *end == '\0';
}

static int parse_integer(const char *text, long long *value) {
    char *end;
    if (*text == '\0' || strspn(text, "0123456789+-") != strlen(text)) {
        return 0;
    }
    *value = strtoll(text, &end, 10);
    return *end == '\0';
}

/* Splits a copy of a line at its commas; gives the number of fields. */
static int split_line(const char *text, int length, char *copy, char **fields, int maxFields) {
    int count = 0;
    if (length >= MAX_LINE) {
        return -1;
    }
    memcpy(copy, text, length);
    copy[length] = '\0';
    fields[count++] = copy;
    for (char *p = copy; *p; p++) {
        if (*p == ',') {
            *p = '\0';
            if (count == maxFields) {
                return -1;
            }
            fields[count++] = p + 1;
        }
    }
    return count;
}

static int parse_header(Log *log, const char *text, int length) {
    char copy[MAX_LINE];
    char *fields[5];
    if (split_line(text, length, copy, fields, 5) != 5
            || (strcmp(fields[0], "CCT") != 0 && strcmp(fields[0], "TRG") != 0)) {
        return 0;
    }
    for (int i = 0; i < 4; i++) {
        if (!parse_number(fields[i + 1], &log->line[i])) {
            return 0;
        }
    }
    strcpy(log->type, fields[0]);
    log->header = text;
    log->headerLength = length;
    return 1;
}

static int parse_record(Record *record, const char *text, int length) {
    char copy[MAX_LINE];
    char *fields[FIELD_COUNT];
    long long value;
    if (split_line(text, length, copy, fields, FIELD_COUNT) != FIELD_COUNT) {
        return 0;
    }
    memset(record, 0, sizeof(*record));
    record->text = text;
    record->length = length;
    record->time = NO_TIME;
    if (*fields[0] && !parse_integer(fields[0], &record->time)) {
        return 0;
    }
    if (!parse_number(fields[1], &record->lat) || !parse_number(fields[2], &record->lon)
            || !parse_number(fields[3], &record->gps)) {
        return 0;
    }
    for (int i = 0; i < 21; i++) {
        if (!parse_integer(fields[4 + i], &value)) {
            return 0;
        }
        if (i < 14) {
            record->channel[i] = (int) value;
        } else {
            record->flag[i - 14] = (int) value;
        }
    }
    for (int i = 0; i < 2; i++) {
        double number;
        if (*fields[25 + i] && !parse_number(fields[25 + i], &number)) {
            return 0;
        }
        record->ain[i] = text + (fields[25 + i] - copy);
        record->ainLength[i] = (int) strlen(fields[25 + i]);
    }
    for (int i = 0; i < 4; i++) {
        const char *hex = fields[27 + i];
        if (*hex == '\0') {
            continue;
        }
        if (strlen(hex) != 16 || strspn(hex, "0123456789abcdefABCDEF") != 16) {
            return 0;
        }
        for (int b = 0; b < 8; b++) {
            char pair[3] = {hex[2 * b], hex[2 * b + 1], '\0'};
            record->can[i][b] = (unsigned char) strtol(pair, NULL, 16);
        }
        record->hasCan[i] = 1;
    }
    return 1;
}

/* Finds where the track crosses a line; gives the number of crossings. */
static int find_crossings(Log *log, const double *line) {
    int previous = -1;
    log->crossingCount = 0;
    if (!effective(line[0]) || !effective(line[1]) || !effective(line[2]) || !effective(line[3])) {
        return 0;
    }
    for (int i = 0; i < log->count; i++) {
        const Record *p1 = &log->records[i];
        if (!has_position(p1)) {
            continue;
        }
        if (previous >= 0) {
            const Record *p0 = &log->records[previous];
            double rx = p1->lon - p0->lon, ry = p1->lat - p0->lat;
            double sx = line[3] - line[1], sy = line[2] - line[0];
            double qx = line[1] - p0->lon, qy = line[0] - p0->lat;
            double denominator = rx * sy - ry * sx;
            if (denominator != 0.0) {
                double t = (qx * sy - qy * sx) / denominator;
                double u = (qx * ry - qy * rx) / denominator;
                if (t > 0.0 && t <= 1.0 && u >= 0.0 && u <= 1.0) {
                    Crossing *crossing = &log->crossings[log->crossingCount++];
                    crossing->index = i;
                    crossing->time = (p0->time == NO_TIME || p1->time == NO_TIME) ? 0.0
                            : p0->time + t * (double) (p1->time - p0->time);
                }
            }
        }
        previous = i;
    }
    return log->crossingCount;
}

static void free_log(Log *log) {
    free(log->buffer);
    free(log->records);
    free(log->crossings);
}

/* Reads a stored or plain log; 0, RET_ERROR (missing or no log) or RET_EMPTY (no data). */
static int load_log(const char *path, Log *log) {
    memset(log, 0, sizeof(*log));
    FILE *file = fopen(path, "rb");
    if (file == NULL) {
        return RET_ERROR;
    }
    fseek(file, 0, SEEK_END);
    long size = ftell(file);
    fseek(file, 0, SEEK_SET);
    log->buffer = malloc(size + 1);
    if (size < 0 || log->buffer == NULL || fread(log->buffer, 1, size, file) != (size_t) size) {
        fclose(file);
        return RET_ERROR;
    }
    fclose(file);

    const char *data = log->buffer;
    long length = size;
    if (size >= 20 && (memcmp(data, "HEAD", 4) == 0 || memcmp(data, "INIT", 4) == 0)) {
        long long stored = 0;
        for (int i = 12; i < 20; i++) {
            stored = (stored << 8) | (unsigned char) data[i];
        }
        data += 20;
        length -= 20;
        if (stored < 0) {
            return RET_ERROR;
        } else if (stored > length) {
            log->damaged = 1;
        } else {
            length = (long) stored;
        }
    }
    if (length >= 2 && memcmp(data, "DM", 2) == 0) {
        const char *next = memchr(data, '\n', length);
        length = next ? length - (next + 1 - data) : 0;
        data = next ? next + 1 : data;
    }
    if (length == 0) {
        return RET_EMPTY;
    }

    const char *end = data + length;
    int lines = 1;
    for (const char *p = data; p < end; p++) {
        lines += (*p == '\n');
    }
    log->records = malloc(sizeof(Record) * lines);
    log->crossings = malloc(sizeof(Crossing) * lines);
    if (log->records == NULL || log->crossings == NULL) {
        return RET_ERROR;
    }
    for (const char *p = data; p < end;) {
        const char *newline = memchr(p, '\n', end - p);
        int lineLength = (int) ((newline ? newline : end) - p);
        int textLength = (lineLength > 0 && p[lineLength - 1] == '\r') ? lineLength - 1 : lineLength;
        if (newline == NULL) {
            log->damaged = 1;
        }
        if (log->header == NULL) {
            if (!parse_header(log, p, textLength)) {
                return RET_ERROR;
            }
        } else if (newline != NULL && textLength > 0) {
            Record *record = &log->records[log->count];
            if (parse_record(record, p, textLength)) {
                log->timeless += (record->time == NO_TIME);
                log->timeBack |= (log->count > 0 && record->time != NO_TIME
                        && record[-1].time != NO_TIME && record->time < record[-1].time);
                log->hasAin[0] |= (record->ainLength[0] > 0);
                log->hasAin[1] |= (record->ainLength[1] > 0);
                log->count++;
            } else {
                log->damaged = 1;
            }
        }
        p += lineLength + 1;
    }
    int crossings = find_crossings(log, log->line);
    log->laps = crossings >= 2 ? crossings - 1 : 0;
    return RET_NORMAL;
}

static int open_log(JNIEnv *env, jstring path, Log *log) {
    if (path == NULL) {
        memset(log, 0, sizeof(*log));
        return RET_ERROR;
    }
    const char *chars = (*env)->GetStringUTFChars(env, path, NULL);
    int result = load_log(chars, log);
    (*env)->ReleaseStringUTFChars(env, path, chars);
    return result;
}

/* Opens a log for its records and finds the records [from, to) of a lap. */
static int open_lap(JNIEnv *env, jstring path, int lap, Log *log, int *from, int *to) {
    int result = open_log(env, path, log);
    if (result < 0) {
        return result;
    }
    if (log->count == 0) {
        return RET_EMPTY;
    }
    if (log->timeless > 0 || log->timeBack) {
        return RET_TIMESTAMP_ERROR;
    }
    if (log->laps == 0 && lap == 0) {
        *from = 0;
        *to = log->count;
    } else if (lap >= 0 && lap < log->laps) {
        *from = log->crossings[lap].index;
        *to = log->crossings[lap + 1].index;
    } else {
        return RET_ERROR;
    }
    return RET_NORMAL;
}

/* Writes a plain raw log: this log's records under the start/finish line of another log. With a
 * time base, the times are rebuilt from it, one record every RECORD_INTERVAL_MS. */
static int write_log(const Log *log, const char *path, const Log *lineOf, long long timeBase) {
    FILE *file = fopen(path, "wb");
    if (file == NULL) {
        return RET_ERROR;
    }
    const char *line = memchr(lineOf->header, ',', lineOf->headerLength);
    fprintf(file, "%s%.*s\n", log->type,
            (int) (lineOf->header + lineOf->headerLength - line), line);
    for (int i = 0; i < log->count; i++) {
        const Record *record = &log->records[i];
        if (timeBase == NO_TIME) {
            fprintf(file, "%.*s\n", record->length, record->text);
        } else {
            const char *rest = memchr(record->text, ',', record->length);
            fprintf(file, "%lld%.*s\n", timeBase + (long long) i * RECORD_INTERVAL_MS,
                    (int) (record->text + record->length - rest), rest);
        }
    }
    return fclose(file) == 0 ? RET_NORMAL : RET_ERROR;
}

/* The start time that the file name gives (see the top of this file). */
static long long name_time(const char *path) {
    const char *name = strrchr(path, '/');
    int digits[14], count = 0;
    for (name = name ? name + 1 : path; *name && count < 14; name++) {
        if (*name >= '0' && *name <= '9') {
            digits[count++] = *name - '0';
        }
    }
    if (count < 14) {
        return CLOCK_ZERO_MS;
    }
    struct tm tm;
    memset(&tm, 0, sizeof(tm));
    tm.tm_year = digits[0] * 1000 + digits[1] * 100 + digits[2] * 10 + digits[3] - 1900;
    tm.tm_mon = digits[4] * 10 + digits[5] - 1;
    tm.tm_mday = digits[6] * 10 + digits[7];
    tm.tm_hour = digits[8] * 10 + digits[9];
    tm.tm_min = digits[10] * 10 + digits[11];
    tm.tm_sec = digits[12] * 10 + digits[13];
    return (long long) timegm(&tm) * 1000;
}

typedef struct {
    jfieldID time, lat, lon, gps, channel[14], flag[5], abs[2], ain[2], can[4];
} RecordFields;

static void find_fields(JNIEnv *env, jclass cls, RecordFields *f) {
    f->time = (*env)->GetFieldID(env, cls, "mTime", "J");
    f->lat = (*env)->GetFieldID(env, cls, "mLat", "F");
    f->lon = (*env)->GetFieldID(env, cls, "mLon", "F");
    f->gps = (*env)->GetFieldID(env, cls, "mGpsSpeedKnot", "F");
    for (int i = 0; i < 14; i++) {
        f->channel[i] = (*env)->GetFieldID(env, cls, CHANNEL_FIELDS[i], "I");
    }
    for (int i = 0; i < 5; i++) {
        f->flag[i] = (*env)->GetFieldID(env, cls, FLAG_FIELDS[i], "B");
    }
    for (int i = 0; i < 2; i++) {
        f->abs[i] = (*env)->GetFieldID(env, cls, ABS_FIELDS[i], "Z");
        f->ain[i] = (*env)->GetFieldID(env, cls, AIN_FIELDS[i], "Ljava/lang/String;");
    }
    for (int i = 0; i < 4; i++) {
        f->can[i] = (*env)->GetFieldID(env, cls, CAN_FIELDS[i], "[B");
    }
}

static void set_record(JNIEnv *env, jobject object, const RecordFields *f, const Record *record,
                       jstring empty) {
    (*env)->SetLongField(env, object, f->time, record->time);
    (*env)->SetFloatField(env, object, f->lat, (jfloat) record->lat);
    (*env)->SetFloatField(env, object, f->lon, (jfloat) record->lon);
    (*env)->SetFloatField(env, object, f->gps, (jfloat) record->gps);
    for (int i = 0; i < 14; i++) {
        (*env)->SetIntField(env, object, f->channel[i], record->channel[i]);
    }
    for (int i = 0; i < 5; i++) {
        (*env)->SetByteField(env, object, f->flag[i], (jbyte) record->flag[i]);
    }
    for (int i = 0; i < 2; i++) {
        (*env)->SetBooleanField(env, object, f->abs[i], record->flag[5 + i] != 0);
        char text[MAX_LINE];
        memcpy(text, record->ain[i], record->ainLength[i]);
        text[record->ainLength[i]] = '\0';
        jstring ain = record->ainLength[i] > 0 ? (*env)->NewStringUTF(env, text) : empty;
        (*env)->SetObjectField(env, object, f->ain[i], ain);
        if (ain != empty) {
            (*env)->DeleteLocalRef(env, ain);
        }
    }
    for (int i = 0; i < 4; i++) {
        jbyteArray can = NULL;
        if (record->hasCan[i]) {
            can = (*env)->NewByteArray(env, 8);
            (*env)->SetByteArrayRegion(env, can, 0, 8, (const jbyte *) record->can[i]);
        }
        (*env)->SetObjectField(env, object, f->can[i], can);
        if (can != NULL) {
            (*env)->DeleteLocalRef(env, can);
        }
    }
}

/* Fills records[k] with the log's record index[k] and sets dispCount[0]. */
static void set_records(JNIEnv *env, jobjectArray records, jintArray dispCount, const Log *log,
                        const int *index, int count) {
    RecordFields fields;
    jclass cls = (*env)->FindClass(env, "com/dalratix/jp/dataviewer/SensorsRecord");
    jstring empty = (*env)->NewStringUTF(env, "");
    find_fields(env, cls, &fields);
    for (int k = 0; k < count; k++) {
        jobject object = (*env)->GetObjectArrayElement(env, records, k);
        set_record(env, object, &fields, &log->records[index[k]], empty);
        (*env)->DeleteLocalRef(env, object);
    }
    (*env)->DeleteLocalRef(env, empty);
    (*env)->DeleteLocalRef(env, cls);
    (*env)->SetIntArrayRegion(env, dispCount, 0, 1, &count);
}

static int capacity(JNIEnv *env, jobjectArray records, int maxCount) {
    int length = records ? (*env)->GetArrayLength(env, records) : 0;
    return maxCount < length ? maxCount : length;
}

/* A lap's records by time, thinned by a whole step to at most maxCount, and whether the log has
 * AIN1 and AIN2. RET_EMPTY without records, RET_TIMESTAMP_ERROR for a broken time stamp,
 * RET_READSIZE_OVER when not one record fits, RET_ERROR for a missing file or lap. */
JNIEXPORT jint JNICALL Java_com_dalratix_jp_dataviewer_SensorsRecordIF_GetSensorsRecordData(
        JNIEnv *env, jobject self, jstring fileName, jint fileType, jint lap,
        jobjectArray records, jint maxCount, jintArray dispCount, jobject ainInfo) {
    Log log;
    int from, to;
    int result = open_lap(env, fileName, lap, &log, &from, &to);
    int limit = capacity(env, records, maxCount);
    if (result == RET_NORMAL && limit < 1) {
        result = RET_READSIZE_OVER;
    }
    if (result == RET_NORMAL) {
        int step = (to - from + limit - 1) / limit;
        int count = (to - from + step - 1) / step;
        int *index = malloc(sizeof(int) * count);
        for (int k = 0; k < count; k++) {
            index[k] = from + k * step;
        }
        set_records(env, records, dispCount, &log, index, count);
        free(index);
        jclass cls = (*env)->GetObjectClass(env, ainInfo);
        (*env)->SetBooleanField(env, ainInfo, (*env)->GetFieldID(env, cls, "mAIN1Valid", "Z"),
                log.hasAin[0] != 0);
        (*env)->SetBooleanField(env, ainInfo, (*env)->GetFieldID(env, cls, "mAIN2Valid", "Z"),
                log.hasAin[1] != 0);
    }
    free_log(&log);
    return result;
}

static double metres(const Record *a, const Record *b) {
    const double radian = M_PI / 180.0;
    double dLat = (b->lat - a->lat) * radian, dLon = (b->lon - a->lon) * radian;
    double h = sin(dLat / 2) * sin(dLat / 2)
            + cos(a->lat * radian) * cos(b->lat * radian) * sin(dLon / 2) * sin(dLon / 2);
    return 2.0 * 6371000.0 * asin(sqrt(h));
}

/* A lap resampled every step metres: record k is the one the track reaches at k * step metres.
 * The codes of GetSensorsRecordData; RET_READSIZE_OVER when the lap has more steps than maxCount. */
JNIEXPORT jint JNICALL Java_com_dalratix_jp_dataviewer_SensorsRecordIF_GetSensorsDistanceRecordData(
        JNIEnv *env, jobject self, jstring fileName, jint fileType, jint lap, jint maxCount,
        jfloat step, jobjectArray records, jintArray dispCount) {
    Log log;
    int from, to;
    int result = open_lap(env, fileName, lap, &log, &from, &to);
    if (result == RET_NORMAL && !(step > 0.0f)) {
        result = RET_ERROR;
    }
    if (result == RET_NORMAL) {
        /* one place more than fits: a lap that fills it has too many steps */
        int limit = capacity(env, records, maxCount);
        int *index = malloc(sizeof(int) * (limit + 1));
        int count = 0;
        double distance = 0.0;
        int previous = -1;
        for (int i = from; i < to && count <= limit; i++) {
            if (has_position(&log.records[i])) {
                distance += previous >= 0 ? metres(&log.records[previous], &log.records[i]) : 0.0;
                previous = i;
            }
            while (count <= limit && count * (double) step <= distance) {
                index[count++] = i;
            }
        }
        if (count > limit) {
            result = RET_READSIZE_OVER;
        } else {
            set_records(env, records, dispCount, &log, index, count);
        }
        free(index);
    }
    free_log(&log);
    return result;
}

static void set_lap_time(JNIEnv *env, jobjectArray lapTimes, int k, long long time, int rank) {
    jobject object = (*env)->GetObjectArrayElement(env, lapTimes, k);
    jclass cls = (*env)->GetObjectClass(env, object);
    (*env)->SetLongField(env, object, (*env)->GetFieldID(env, cls, "mTime", "J"), time);
    (*env)->SetByteField(env, object, (*env)->GetFieldID(env, cls, "mRank", "B"), (jbyte) rank);
    (*env)->SetByteField(env, object, (*env)->GetFieldID(env, cls, "mNo", "B"), (jbyte) (k + 1));
    (*env)->DeleteLocalRef(env, cls);
    (*env)->DeleteLocalRef(env, object);
}

/* Each lap's time (ms), its rank among the laps (1 = fastest) and its number (from 1). A log
 * without laps gives one entry for its whole record. isSplit: a split or recovered copy, read
 * the same way. */
JNIEXPORT jint JNICALL Java_com_dalratix_jp_dataviewer_SensorsRecordIF_GetLapTimeRecordData(
        JNIEnv *env, jclass cls, jstring fileName, jintArray dispCount, jobjectArray lapTimes,
        jboolean isSplit) {
    Log log;
    int from, to, wanted;
    int result = open_lap(env, fileName, 0, &log, &from, &to);
    if (result == RET_NORMAL) {
        (*env)->GetIntArrayRegion(env, dispCount, 0, 1, &wanted);
        int count = log.laps > 0 ? log.laps : 1;
        count = count < capacity(env, lapTimes, wanted) ? count : capacity(env, lapTimes, wanted);
        if (log.laps == 0 && count > 0) {
            set_lap_time(env, lapTimes, 0, log.records[log.count - 1].time - log.records[0].time, 1);
        }
        for (int k = 0; k < count && log.laps > 0; k++) {
            long long time = llround(log.crossings[k + 1].time - log.crossings[k].time);
            int rank = 1;
            for (int j = 0; j < log.laps; j++) {
                rank += llround(log.crossings[j + 1].time - log.crossings[j].time) < time;
            }
            set_lap_time(env, lapTimes, k, time, rank);
        }
        (*env)->SetIntArrayRegion(env, dispCount, 0, 1, &count);
    }
    free_log(&log);
    return result;
}

JNIEXPORT jint JNICALL Java_com_dalratix_jp_dataviewer_SensorsRecordIF_GetRecordLineData(
        JNIEnv *env, jclass cls, jstring fileName, jintArray dispCount, jobjectArray lines) {
    Log log;
    int result = open_log(env, fileName, &log);
    if (result == RET_NORMAL && capacity(env, lines, 1) > 0) {
        static const char *names[4] = {"mStartLat", "mStartLon", "mEndLat", "mEndLon"};
        int count = 1;
        jobject line = (*env)->GetObjectArrayElement(env, lines, 0);
        jclass lineClass = (*env)->GetObjectClass(env, line);
        for (int i = 0; i < 4; i++) {
            (*env)->SetDoubleField(env, line, (*env)->GetFieldID(env, lineClass, names[i], "D"),
                    log.line[i]);
        }
        (*env)->SetIntArrayRegion(env, dispCount, 0, 1, &count);
    }
    free_log(&log);
    return result;
}

/* The number of laps: > 0, 0 for none, or an error (< 0). */
JNIEXPORT jint JNICALL Java_com_dalratix_jp_dataviewer_SensorsRecordIF_GetTotalLap(
        JNIEnv *env, jclass cls, jstring fileName) {
    Log log;
    int result = open_log(env, fileName, &log);
    if (result == RET_NORMAL) {
        result = log.count == 0 ? RET_EMPTY : log.laps;
    }
    free_log(&log);
    return result;
}

JNIEXPORT jstring JNICALL Java_com_dalratix_jp_dataviewer_SensorsRecordIF_GetEncryptSecretKey(
        JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, SECRET_KEY);
}

/* Calls a static JNISupport method that gives a String; NULL when it fails. */
static char *support_string(JNIEnv *env, const char *method) {
    jclass support = (*env)->FindClass(env, "com/dalratix/jp/dataviewer/jni/JNISupport");
    if (support == NULL) {
        return NULL;
    }
    jmethodID id = (*env)->GetStaticMethodID(env, support, method, "()Ljava/lang/String;");
    jstring value = id ? (*env)->CallStaticObjectMethod(env, support, id) : NULL;
    char *result = NULL;
    if (value != NULL && !(*env)->ExceptionCheck(env)) {
        const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
        result = strdup(chars);
        (*env)->ReleaseStringUTFChars(env, value, chars);
    }
    return result;
}

/* Cuts another log into laps on the master log's start/finish line: writes it, under the master's
 * line, to "<temporary directory>/Splitted File" and appends that path to buf (a StringBuilder). */
JNIEXPORT jint JNICALL Java_com_dalratix_jp_dataviewer_SensorsRecordIF_SplitLogFile(
        JNIEnv *env, jobject self, jstring masterFile, jstring otherFile, jobject buf) {
    Log master, other;
    int result = open_log(env, masterFile, &master);
    if (result == RET_NORMAL) {
        result = open_log(env, otherFile, &other);
        if (result == RET_NORMAL && find_crossings(&other, master.line) == 0) {
            result = RET_LAPSPLIT_FAILED;
        }
        if (result == RET_NORMAL) {
            char *directory = support_string(env, "getTemporaryDirectoryPath");
            char *name = directory ? support_string(env, "getSplittedFileBaseName") : NULL;
            char *path = name ? malloc(strlen(directory) + strlen(name) + 2) : NULL;
            result = RET_ERROR;
            if (path != NULL) {
                sprintf(path, "%s/%s", directory, name);
                result = write_log(&other, path, &master, NO_TIME);
            }
            if (result == RET_NORMAL && buf != NULL) {
                jclass builder = (*env)->GetObjectClass(env, buf);
                jmethodID append = (*env)->GetMethodID(env, builder, "append",
                        "(Ljava/lang/String;)Ljava/lang/StringBuilder;");
                jstring text = (*env)->NewStringUTF(env, path);
                jobject same = (*env)->CallObjectMethod(env, buf, append, text);
                (*env)->DeleteLocalRef(env, same);
                (*env)->DeleteLocalRef(env, text);
            }
            free(path);
            free(name);
            free(directory);
        }
        free_log(&other);
    }
    free_log(&master);
    return result;
}

/* Writes a repaired copy of a log to a path given from Java (see write_log). */
static int write_copy(JNIEnv *env, jstring path, const Log *log, long long timeBase) {
    if (path == NULL) {
        return RET_ERROR;
    }
    const char *chars = (*env)->GetStringUTFChars(env, path, NULL);
    int result = write_log(log, chars, log, timeBase);
    (*env)->ReleaseStringUTFChars(env, path, chars);
    return result;
}

/* 0x40 when the log is damaged (with isRecovery, a repaired copy is written to fileNameOut), 0
 * when it is intact, < 0 when it can't be read. */
JNIEXPORT jint JNICALL Java_com_dalratix_jp_dataviewer_SensorsRecordIF_DamageRecoveryLogFile(
        JNIEnv *env, jclass cls, jstring fileNameIn, jstring fileNameOut, jboolean isRecovery) {
    Log log;
    int result = open_log(env, fileNameIn, &log);
    if (result == RET_NORMAL && log.damaged) {
        result = RET_DAMAGE_RECOVERY;
        if (isRecovery && write_copy(env, fileNameOut, &log, NO_TIME) != RET_NORMAL) {
            result = RET_ERROR;
        }
    }
    free_log(&log);
    return result;
}

/* Rebuilds the time of a log whose clock was never set (0x80), leaving damaged lines out
 * (0x40), into fileNameOut. 0 when there is nothing to mend, < 0 when the log can't be read. */
JNIEXPORT jint JNICALL Java_com_dalratix_jp_dataviewer_SensorsRecordIF_TimeStampRecoveryLogFile(
        JNIEnv *env, jclass cls, jstring fileNameIn, jstring fileNameOut) {
    Log log;
    int result = open_log(env, fileNameIn, &log);
    if (result == RET_NORMAL) {
        long long timeBase = NO_TIME;
        if (log.count > 0 && log.timeless == log.count) {
            const char *in = (*env)->GetStringUTFChars(env, fileNameIn, NULL);
            timeBase = name_time(in);
            (*env)->ReleaseStringUTFChars(env, fileNameIn, in);
        }
        result = (timeBase != NO_TIME ? RET_TIME_STAMP_RECOVERY : 0) | (log.damaged ? RET_DAMAGE_RECOVERY : 0);
        if (result != 0 && write_copy(env, fileNameOut, &log, timeBase) != RET_NORMAL) {
            result = RET_ERROR;
        }
    }
    free_log(&log);
    return result;
}

/* JNISupport.Initialize(): native set-up at application start; 0 when the library is ready. */
JNIEXPORT jint JNICALL
Java_com_dalratix_jp_dataviewer_jni_JNISupport_Initialize(JNIEnv *env, jobject self)
{
    (void)env;
    (void)self;
    return 0;
}
