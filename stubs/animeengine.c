/*
 * animeengine.c - plain C stand-in for the app's native engine: the root
 * helper libanimehelper.so and the in-process JNI library libanimecore.so,
 * which are not in the tree. It does the real work on /proc/<pid>/maps and
 * /proc/<pid>/mem and speaks the engine's line protocol (one command a line,
 * reply lines then "END").
 *
 *   -DHELPER_MAIN  executable (shipped under a .so name, started with su -c):
 *                  handshake "OK animehelper <uid>" + END, then one command
 *                  per stdin line; exits on EOF.
 *   -DJNI_LIB      JNI library for com.midebex.animeandroid.core.JniEngine
 *                  (nativeStart / nativeExec).
 */
#define _GNU_SOURCE
#define _FILE_OFFSET_BITS 64
#include <ctype.h>
#include <dirent.h>
#include <errno.h>
#include <fcntl.h>
#include <pthread.h>
#include <signal.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

#define CHUNK (1 << 20)

typedef struct { char *p; size_t n, cap; } buf_t;
typedef struct { int64_t i; double d; } val_t;
typedef struct { uint64_t a, b; } reg_t;
typedef struct { uint64_t addr, raw; int pid, size, ms; int64_t next; } frz_t;

/* target + results, guarded by g_lock (one command at a time) */
static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static int g_pid, g_fd = -1, g_type = 3, g_searched, g_regions;
static int32_t g_key;
static size_t g_max = 1200000, g_n, g_cap;
static uint64_t *g_addr, *g_old;
/* freeze table, guarded by f_lock (shared with the freeze thread) */
static pthread_mutex_t f_lock = PTHREAD_MUTEX_INITIALIZER;
static frz_t *f_tab;
static size_t f_n, f_cap;
static int f_started;

static void out(buf_t *b, const char *fmt, ...)
{
    va_list ap;
    for (;;) {
        va_start(ap, fmt);
        int k = vsnprintf(b->p ? b->p + b->n : NULL, b->cap - b->n, fmt, ap);
        va_end(ap);
        if (k < 0) return;
        if (b->n + k < b->cap) { b->n += k; return; }
        size_t nc = b->cap * 2 + k + 256;
        char *np = realloc(b->p, nc);
        if (!np) return;
        b->p = np; b->cap = nc;
    }
}

/* ---- values ------------------------------------------------------------ */

static int tsize(int t) { return t == 1 ? 1 : t == 2 ? 2 : (t == 4 || t == 6) ? 8 : 4; }
static int isflt(int t) { return t == 5 || t == 6; }

static val_t decode(int t, const void *p)
{
    val_t v = {0, 0};
    int8_t b; int16_t w; int32_t d; float f;
    switch (t) {
    case 1: memcpy(&b, p, 1); v.i = b; break;
    case 2: memcpy(&w, p, 2); v.i = w; break;
    case 4: memcpy(&v.i, p, 8); break;
    case 5: memcpy(&f, p, 4); v.d = f; break;
    case 6: memcpy(&v.d, p, 8); break;
    case 7: memcpy(&d, p, 4); v.i = (int32_t)(d ^ g_key); break;
    default: memcpy(&d, p, 4); v.i = d; break;
    }
    return v;
}

/* raw bytes (as stored in memory) of v, at the start of the returned word */
static uint64_t encode(int t, val_t v)
{
    uint64_t r = 0;
    int8_t b = v.i; int16_t w = v.i; int32_t d = v.i; float f = v.d;
    switch (t) {
    case 1: memcpy(&r, &b, 1); break;
    case 2: memcpy(&r, &w, 2); break;
    case 4: memcpy(&r, &v.i, 8); break;
    case 5: memcpy(&r, &f, 4); break;
    case 6: memcpy(&r, &v.d, 8); break;
    case 7: d ^= g_key; memcpy(&r, &d, 4); break;
    default: memcpy(&r, &d, 4); break;
    }
    return r;
}

/* -1 / 0 / 1, or 2 when unordered (NaN) */
static int cmp(int t, val_t a, val_t b)
{
    if (isflt(t)) return a.d < b.d ? -1 : a.d > b.d ? 1 : a.d == b.d ? 0 : 2;
    return a.i < b.i ? -1 : a.i > b.i;
}

static int match(int m, int t, val_t v, val_t old, val_t v1, val_t v2)
{
    int c = cmp(t, v, m >= 8 ? old : v1), c2;
    switch (m) {
    case 0: return c == 0;
    case 1: return c != 0;
    case 2: return c == 1;
    case 3: return c == -1;
    case 4: return c == 0 || c == 1;
    case 5: return c == 0 || c == -1;
    case 6: c2 = cmp(t, v, v2); return (c == 0 || c == 1) && (c2 == 0 || c2 == -1);
    case 7: return 1;
    case 8: return c != 0;
    case 9: return c == 0;
    case 10: return c == 1;
    default: return c == -1;
    }
}

static void fmtval(int t, val_t v, char *s, size_t n)
{
    if (!isflt(t)) { snprintf(s, n, "%lld", (long long)v.i); return; }
    for (int p = 1; p <= 17; p++) {   /* shortest %g text that reads back */
        snprintf(s, n, "%.*g", p, v.d);
        if (t == 5 ? strtof(s, NULL) == (float)v.d : strtod(s, NULL) == v.d) return;
    }
}

/* decimal (may be negative) or 0x-hex integers of the type's width; strtof/strtod for floats */
static int parse_val(int t, const char *s, val_t *v)
{
    char *e;
    if (!*s) return -1;
    if (isflt(t)) { v->d = t == 5 ? strtof(s, &e) : strtod(s, &e); return *e ? -1 : 0; }
    int bits = tsize(t) * 8, neg = 0, base = 10;
    const char *p = s;
    if (*p == '-' || *p == '+') neg = *p++ == '-';
    if (p[0] == '0' && (p[1] == 'x' || p[1] == 'X')) { base = 16; p += 2; }
    if (!isxdigit((unsigned char)*p)) return -1;
    errno = 0;
    unsigned long long u = strtoull(p, &e, base);
    if (*e || errno) return -1;
    unsigned long long lim = neg ? 1ULL << (bits - 1) : bits == 64 ? ~0ULL : (1ULL << bits) - 1;
    if (u > lim) return -1;
    uint64_t x = neg ? 0 - (uint64_t)u : (uint64_t)u;
    v->i = bits == 8 ? (int8_t)x : bits == 16 ? (int16_t)x : bits == 32 ? (int32_t)x : (int64_t)x;
    return 0;
}

static int parse_num(const char *s, long long lo, long long hi, long long *x)
{
    char *e;
    errno = 0;
    *x = strtoll(s, &e, 10);
    return (!*s || *e || errno || *x < lo || *x > hi) ? -1 : 0;
}

static int parse_addr(const char *s, uint64_t *a)
{
    char *e;
    errno = 0;
    *a = strtoull(s, &e, 16);
    return (!*s || *s == '-' || *e || errno) ? -1 : 0;
}

static int read_raw(uint64_t a, int sz, uint64_t *raw)
{
    *raw = 0;
    return pread(g_fd, raw, sz, (off_t)a) == sz ? 0 : -1;
}

/* ---- results ----------------------------------------------------------- */

static void clear_results(void)
{
    free(g_addr); free(g_old);
    g_addr = g_old = NULL;
    g_n = g_cap = 0;
}

static int add_result(uint64_t a, uint64_t raw)
{
    if (g_n >= g_cap) {
        size_t nc = g_cap ? g_cap * 2 : 4096;
        uint64_t *na = realloc(g_addr, nc * sizeof *na);
        if (!na) return -1;
        g_addr = na;
        uint64_t *no = realloc(g_old, nc * sizeof *no);
        if (!no) return -1;
        g_old = no; g_cap = nc;
    }
    g_addr[g_n] = a; g_old[g_n++] = raw;
    return 0;
}

/* ---- regions and scanning ---------------------------------------------- */

static int smart_ok(const char *perm, const char *name)
{
    static const char *sys[] = { "/system/", "/apex/", "/vendor/", "/usr/", "/lib/", "/lib64/", "/dev/", "/proc/" };
    if (perm[1] != 'w' || perm[3] != 'p') return 0;
    if (!*name || !strncmp(name, "[heap]", 6) || !strncmp(name, "[stack", 6) || !strncmp(name, "[anon:", 6)) return 1;
    if (*name != '/') return 0;
    for (size_t i = 0; i < sizeof sys / sizeof *sys; i++)
        if (!strncmp(name, sys[i], strlen(sys[i]))) return 0;
    return 1;
}

static reg_t *get_regions(size_t *cnt)
{
    char path[64], line[4096];
    reg_t *r = NULL;
    size_t n = 0, cap = 0;
    snprintf(path, sizeof path, "/proc/%d/maps", g_pid);
    FILE *f = fopen(path, "r");
    if (!f) return NULL;
    while (fgets(line, sizeof line, f)) {
        unsigned long long a, b;
        char perm[8];
        int off = 0;
        if (sscanf(line, "%llx-%llx %7s %*s %*s %*s %n", &a, &b, perm, &off) < 3 || !off) continue;
        char *name = line + off;
        name[strcspn(name, "\n")] = 0;
        if (perm[0] != 'r' || strlen(perm) < 4) continue;
        if (!strcmp(name, "[vvar]") || !strcmp(name, "[vvar_vclock]") ||
            !strcmp(name, "[vsyscall]") || !strcmp(name, "[vdso]")) continue;
        if (!g_regions && !smart_ok(perm, name)) continue;
        if (n == cap) {
            reg_t *nr = realloc(r, (cap = cap * 2 + 64) * sizeof *nr);
            if (!nr) break;
            r = nr;
        }
        r[n].a = a; r[n++].b = b;
    }
    fclose(f);
    *cnt = n;
    return r;
}

/* one chunk; always inlined so each call below gets a constant type */
static inline __attribute__((always_inline))
int scan_chunk(int t, int m, const unsigned char *buf, size_t got, uint64_t a, val_t v1, val_t v2)
{
    int sz = tsize(t), fuzzy = m >= 7;
    val_t none = {0, 0};
    if (m == 0 && !isflt(t)) {                   /* exact integer: compare raw bytes */
        uint64_t want = encode(t, v1);
        for (size_t i = 0; i + sz <= got && g_n < g_max; i += sz) {
            uint64_t raw = 0;
            memcpy(&raw, buf + i, sz);
            if (raw == want && add_result(a + i, raw)) return -1;
        }
        return 0;
    }
    for (size_t i = 0; i + sz <= got && g_n < g_max; i += sz) {
        if (fuzzy || match(m, t, decode(t, buf + i), none, v1, v2)) {
            uint64_t raw = 0;
            memcpy(&raw, buf + i, sz);
            if (add_result(a + i, raw)) return -1;
        }
    }
    return 0;
}

static void do_search(int t, int m, val_t v1, val_t v2)
{
    size_t nr = 0;
    reg_t *r = get_regions(&nr);
    unsigned char *buf = malloc(CHUNK);
    int rc = 0;
    clear_results();
    for (size_t k = 0; r && buf && !rc && k < nr && g_n < g_max; k++) {
        for (uint64_t a = r[k].a; !rc && a < r[k].b && g_n < g_max; a += CHUNK) {
            size_t len = r[k].b - a < CHUNK ? r[k].b - a : CHUNK;
            ssize_t got = pread(g_fd, buf, len, (off_t)a);
            if (got <= 0) break;                 /* unreadable: skip the region */
            switch (t) {
            case 1: rc = scan_chunk(1, m, buf, got, a, v1, v2); break;
            case 2: rc = scan_chunk(2, m, buf, got, a, v1, v2); break;
            case 4: rc = scan_chunk(4, m, buf, got, a, v1, v2); break;
            case 5: rc = scan_chunk(5, m, buf, got, a, v1, v2); break;
            case 6: rc = scan_chunk(6, m, buf, got, a, v1, v2); break;
            case 7: rc = scan_chunk(7, m, buf, got, a, v1, v2); break;
            default: rc = scan_chunk(3, m, buf, got, a, v1, v2); break;
            }
            if ((size_t)got < len) break;
        }
    }
    free(buf); free(r);
}

static void do_refine(int m, val_t v1, val_t v2)
{
    unsigned char *buf = malloc(CHUNK);
    int t = g_type, sz = tsize(t);
    uint64_t wb = 0, wl = 0;
    size_t k = 0;
    if (!buf) return;
    for (size_t i = 0; i < g_n && k < g_max; i++) {
        uint64_t a = g_addr[i];
        if (a < wb || a + sz > wb + wl) {        /* read a window covering the next results */
            size_t j = i;
            while (j + 1 < g_n && g_addr[j + 1] >= a && g_addr[j + 1] + sz - a <= CHUNK) j++;
            ssize_t got = pread(g_fd, buf, g_addr[j] + sz - a, (off_t)a);
            wb = a; wl = got > 0 ? (uint64_t)got : 0;
            if (a + sz > wb + wl) {              /* unreadable now: drop it and the rest of its page */
                while (i + 1 < g_n && g_addr[i + 1] < (a | 4095) + 1) i++;
                continue;
            }
        }
        const unsigned char *p = buf + (a - wb);
        if (match(m, t, decode(t, p), decode(t, &g_old[i]), v1, v2)) {
            uint64_t raw = 0;
            memcpy(&raw, p, sz);
            g_addr[k] = a; g_old[k++] = raw;
        }
    }
    g_n = k;
    free(buf);
}

/* ---- freeze ------------------------------------------------------------- */

static int64_t now_ms(void)
{
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec * 1000LL + ts.tv_nsec / 1000000;
}

static void *freezer(void *arg)
{
    int fd = -1, fpid = 0;
    char path[64];
    (void)arg;
    for (;;) {
        int64_t now = now_ms(), wait = 50;
        pthread_mutex_lock(&f_lock);
        for (size_t i = 0; i < f_n; i++) {
            frz_t *e = &f_tab[i];
            if (now >= e->next) {
                if (e->pid != fpid) {
                    if (fd >= 0) close(fd);
                    snprintf(path, sizeof path, "/proc/%d/mem", e->pid);
                    fd = open(path, O_WRONLY | O_CLOEXEC);
                    fpid = e->pid;
                }
                if (fd >= 0) { ssize_t w = pwrite(fd, &e->raw, e->size, (off_t)e->addr); (void)w; }
                e->next = now + e->ms;
            }
            if (e->next - now < wait) wait = e->next - now;
        }
        pthread_mutex_unlock(&f_lock);
        if (wait < 1) wait = 1;
        struct timespec ts = { wait / 1000, (wait % 1000) * 1000000L };
        nanosleep(&ts, NULL);
    }
    return NULL;
}

static int freeze_add(uint64_t a, uint64_t raw, int sz, int ms)
{
    size_t i;
    int rc = 0;
    pthread_mutex_lock(&f_lock);
    for (i = 0; i < f_n && f_tab[i].addr != a; i++) ;
    if (i == f_n && f_n == f_cap) {
        frz_t *nt = realloc(f_tab, (f_cap * 2 + 16) * sizeof *nt);
        if (!nt) rc = -1; else { f_tab = nt; f_cap = f_cap * 2 + 16; }
    }
    if (!rc) {
        frz_t e = { a, raw, g_pid, sz, ms, now_ms() + ms };
        f_tab[i] = e;
        if (i == f_n) f_n++;
        if (!f_started) {
            pthread_t th;
            if (pthread_create(&th, NULL, freezer, NULL) == 0) { pthread_detach(th); f_started = 1; }
            else rc = -1;
        }
    }
    pthread_mutex_unlock(&f_lock);
    return rc;
}

static int freeze_del(uint64_t a)
{
    int found = 0;
    pthread_mutex_lock(&f_lock);
    for (size_t i = 0; i < f_n; i++)
        if (f_tab[i].addr == a) { f_tab[i--] = f_tab[--f_n]; found = 1; }
    pthread_mutex_unlock(&f_lock);
    return found;
}

/* ---- commands ------------------------------------------------------------ */

static void ps(buf_t *o)
{
    DIR *d = opendir("/proc");
    struct dirent *de;
    char path[300], s[512], comm[64];
    if (!d) { out(o, "ERR cannot open /proc\n"); return; }
    while ((de = readdir(d))) {
        if (!isdigit((unsigned char)de->d_name[0])) continue;
        int uid = -1;
        size_t k = 0;
        snprintf(path, sizeof path, "/proc/%s/status", de->d_name);
        FILE *f = fopen(path, "r");
        if (!f) continue;
        while (fgets(s, sizeof s, f))
            if (sscanf(s, "Uid: %d", &uid) == 1) break;
        fclose(f);
        if (uid < 0) continue;
        snprintf(path, sizeof path, "/proc/%s/cmdline", de->d_name);
        if ((f = fopen(path, "r"))) { k = fread(s, 1, sizeof s - 1, f); fclose(f); }
        s[k] = 0;
        if (!s[0]) {                              /* kernel thread: [comm] */
            comm[0] = 0;
            snprintf(path, sizeof path, "/proc/%s/comm", de->d_name);
            if ((f = fopen(path, "r"))) { if (!fgets(comm, sizeof comm, f)) comm[0] = 0; fclose(f); }
            comm[strcspn(comm, "\n")] = 0;
            snprintf(s, sizeof s, "[%s]", comm);
        }
        for (char *q = s; *q; q++)
            if ((unsigned char)*q < 0x20 || (unsigned char)*q >= 0x7f) *q = '?';
        out(o, "P %s %d %s\n", de->d_name, uid, s);
    }
    closedir(d);
}

static void detach(void)
{
    if (g_fd >= 0) close(g_fd);
    g_fd = -1; g_pid = 0; g_searched = 0; g_type = 3;
    clear_results();
}

static void attach(long long pid, buf_t *o)
{
    char path[64], s[512];
    snprintf(path, sizeof path, "/proc/%lld/stat", pid);
    FILE *f = fopen(path, "r");
    if (!f) { out(o, "ERR no such process\n"); return; }
    size_t k = fread(s, 1, sizeof s - 1, f);
    fclose(f);
    s[k] = 0;
    char *q = strrchr(s, ')');
    if (!q || q[1] != ' ' || q[2] == 'Z' || q[2] == 'X') { out(o, "ERR process is dead\n"); return; }
    snprintf(path, sizeof path, "/proc/%lld/mem", pid);
    int fd = open(path, O_RDWR | O_CLOEXEC);
    if (fd < 0) { out(o, "ERR cannot open mem: %s\n", strerror(errno)); return; }
    detach();
    g_fd = fd; g_pid = (int)pid;
    out(o, "OK\n");
}

static const struct { const char *name; int argc, needs_target; } cmds[] = {
    {"PS", 1, 0}, {"ATTACH", 2, 0}, {"DETACH", 1, 0}, {"SET", 3, 0}, {"SEARCH", 5, 1},
    {"REFINE", 4, 1}, {"COUNT", 1, 0}, {"GET", 3, 1}, {"READ", 3, 1}, {"WRITE", 4, 1},
    {"FREEZE", 5, 1}, {"UNFREEZE", 2, 0}, {"UNFREEZEALL", 1, 0}, {"FREEZECOUNT", 1, 0},
    {"PAUSE", 1, 1}, {"RESUME", 1, 1}, {"WRITEALL", 2, 1},
};

static void command(int n, char **a, buf_t *o)
{
    const char *c = a[0];
    val_t v1 = {0, 0}, v2 = {0, 0}, v;
    long long x = 0, t = 3, m = 0;
    uint64_t addr, raw;
    char s[64];
    size_t i;

    for (i = 0; i < sizeof cmds / sizeof *cmds && strcmp(c, cmds[i].name); i++) ;
    if (i == sizeof cmds / sizeof *cmds) { out(o, "ERR unknown command\n"); return; }
    if (n != cmds[i].argc) { out(o, "ERR wrong argument count\n"); return; }
    if (cmds[i].needs_target && g_fd < 0) { out(o, "ERR not attached\n"); return; }

    if (!strcmp(c, "PS")) { ps(o); return; }
    if (!strcmp(c, "ATTACH")) {
        if (parse_num(a[1], 1, 0x7fffffff, &x)) out(o, "ERR bad pid\n");
        else attach(x, o);
        return;
    }
    if (!strcmp(c, "DETACH")) { detach(); out(o, "OK\n"); return; }
    if (!strcmp(c, "SET")) {
        if (!strcmp(a[1], "max") && !parse_num(a[2], 1, 0x7fffffff, &x)) g_max = (size_t)x;
        else if (!strcmp(a[1], "regions") && !parse_num(a[2], 0, 1, &x)) g_regions = (int)x;
        else { out(o, "ERR bad setting\n"); return; }
        out(o, "OK\n");
        return;
    }
    if (!strcmp(c, "COUNT")) { out(o, "OK %zu\n", g_n); return; }
    if (!strcmp(c, "UNFREEZEALL")) {
        pthread_mutex_lock(&f_lock); f_n = 0; pthread_mutex_unlock(&f_lock);
        out(o, "OK\n");
        return;
    }
    if (!strcmp(c, "FREEZECOUNT")) {
        pthread_mutex_lock(&f_lock); i = f_n; pthread_mutex_unlock(&f_lock);
        out(o, "OK %zu\n", i);
        return;
    }
    if (!strcmp(c, "UNFREEZE")) {
        if (parse_addr(a[1], &addr)) out(o, "ERR bad address\n");
        else out(o, freeze_del(addr) ? "OK\n" : "ERR not frozen\n");
        return;
    }
    if (!strcmp(c, "PAUSE") || !strcmp(c, "RESUME")) {
        if (kill(g_pid, c[0] == 'P' ? SIGSTOP : SIGCONT)) out(o, "ERR %s\n", strerror(errno));
        else out(o, "OK\n");
        return;
    }
    if (!strcmp(c, "SEARCH")) {
        if (parse_num(a[1], 0, 7, &t)) { out(o, "ERR bad type\n"); return; }
        if (parse_num(a[2], 0, 11, &m)) { out(o, "ERR bad mode\n"); return; }
        if (t == 0) t = 3;                       /* AUTO scans (and reports) as DWORD */
        val_t key = {0, 0};
        if ((t == 7 && parse_val(3, a[4], &key)) ||
            (m < 7 && (parse_val(t, a[3], &v1) || (t != 7 && parse_val(t, a[4], &v2))))) {
            out(o, "ERR bad value\n");
            return;
        }
        if (t == 7) { g_key = (int32_t)key.i; v2 = v1; }   /* v2 is the key: RANGE is v1..v1 */
        g_type = (int)t; g_searched = 1;
        do_search((int)t, (int)m, v1, v2);
        out(o, "OK %zu\n", g_n);
        return;
    }
    if (!strcmp(c, "REFINE")) {
        if (!g_searched) { out(o, "ERR no search\n"); return; }
        if (parse_num(a[1], 0, 11, &m)) { out(o, "ERR bad mode\n"); return; }
        if (m < 7 && (parse_val(g_type, a[2], &v1) || parse_val(g_type, a[3], &v2))) {
            out(o, "ERR bad value\n");
            return;
        }
        do_refine((int)m, v1, v2);
        out(o, "OK %zu\n", g_n);
        return;
    }
    if (!strcmp(c, "GET")) {
        long long off, lim;
        if (parse_num(a[1], 0, 0x7fffffff, &off) || parse_num(a[2], 0, 0x7fffffff, &lim)) {
            out(o, "ERR bad range\n");
            return;
        }
        for (i = (size_t)off; i < g_n && i < (size_t)(off + lim); i++) {
            if (read_raw(g_addr[i], tsize(g_type), &raw)) strcpy(s, "?");
            else fmtval(g_type, decode(g_type, &raw), s, sizeof s);
            out(o, "H %llx %d %s\n", (unsigned long long)g_addr[i], g_type, s);
        }
        return;
    }
    if (!strcmp(c, "WRITEALL")) {
        size_t ok = 0, bad = 0;
        if (parse_val(g_type, a[1], &v)) { out(o, "ERR bad value\n"); return; }
        raw = encode(g_type, v);
        for (i = 0; i < g_n; i++) {
            if (pwrite(g_fd, &raw, tsize(g_type), (off_t)g_addr[i]) == tsize(g_type)) ok++;
            else bad++;
        }
        out(o, "OK %zu %zu\n", ok, bad);
        return;
    }
    /* READ / WRITE / FREEZE: <addrhex> <type> ... */
    if (parse_addr(a[1], &addr)) { out(o, "ERR bad address\n"); return; }
    if (parse_num(a[2], 0, 7, &t)) { out(o, "ERR bad type\n"); return; }
    if (t == 0) t = 3;
    int sz = tsize((int)t);
    if (!strcmp(c, "READ")) {
        if (read_raw(addr, sz, &raw)) { out(o, "ERR read failed\n"); return; }
        fmtval((int)t, decode((int)t, &raw), s, sizeof s);
        out(o, "OK %s\n", s);
        return;
    }
    if (parse_val((int)t, a[3], &v)) { out(o, "ERR bad value\n"); return; }
    raw = encode((int)t, v);
    if (!strcmp(c, "FREEZE") && parse_num(a[4], 1, 86400000, &x)) { out(o, "ERR bad interval\n"); return; }
    if (pwrite(g_fd, &raw, sz, (off_t)addr) != sz) { out(o, "ERR write failed\n"); return; }
    if (!strcmp(c, "FREEZE") && freeze_add(addr, raw, sz, (int)x)) { out(o, "ERR freeze failed\n"); return; }
    out(o, "OK\n");
}

/* one command line -> reply lines (each ending in '\n'), without END */
static void run(char *line, buf_t *o)
{
    char *a[8], *sv = NULL;
    int n = 0;
    line[strcspn(line, "\r\n")] = 0;
    for (char *p = strtok_r(line, " ", &sv); p && n < 8; p = strtok_r(NULL, " ", &sv)) a[n++] = p;
    if (!n) { out(o, "ERR empty command\n"); return; }
    pthread_mutex_lock(&g_lock);
    command(n, a, o);
    pthread_mutex_unlock(&g_lock);
}

#ifdef HELPER_MAIN
int main(void)
{
    char *line = NULL;
    size_t cap = 0;
    buf_t o = {0};
    printf("OK animehelper %d\nEND\n", (int)getuid());
    fflush(stdout);
    while (getline(&line, &cap, stdin) >= 0) {
        o.n = 0;
        run(line, &o);
        if (o.n) fwrite(o.p, 1, o.n, stdout);
        fputs("END\n", stdout);
        fflush(stdout);
    }
    return 0;
}
#endif

#ifdef JNI_LIB
#include <jni.h>

JNIEXPORT jstring JNICALL Java_com_midebex_animeandroid_core_JniEngine_nativeStart(JNIEnv *env, jobject self)
{
    char s[64];
    (void)self;
    snprintf(s, sizeof s, "OK animehelper %d", (int)getuid());
    return (*env)->NewStringUTF(env, s);
}

JNIEXPORT jstring JNICALL Java_com_midebex_animeandroid_core_JniEngine_nativeExec(JNIEnv *env, jobject self, jstring cmd)
{
    buf_t o = {0};
    const char *c = cmd ? (*env)->GetStringUTFChars(env, cmd, NULL) : NULL;
    char *line = strdup(c ? c : "");
    (void)self;
    if (c) (*env)->ReleaseStringUTFChars(env, cmd, c);
    if (line) run(line, &o); else out(&o, "ERR out of memory\n");
    free(line);
    out(&o, "END");
    jstring r = (*env)->NewStringUTF(env, o.p ? o.p : "END");
    free(o.p);
    return r;
}
#endif
