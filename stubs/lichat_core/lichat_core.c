/*
 * Stand-in for the native lichat_core library (the real one can't be had). It exports the
 * symbols the uniffi bindings in src/main/java/uniffi/lichat_core bind (contract version 30,
 * their checksums) and does the work of a plain group messaging core: devices, key packages,
 * conversations with members and epochs, messages and membership commits, sealed saves.
 *
 * THERE IS NO REAL CRYPTOGRAPHY HERE. Signature keys are random bytes that sign nothing,
 * payloads travel in the clear, checksums are FNV-1a and "sealing" is a keyed XOR stream with
 * a keyed checksum. It is for tests and local runs only.
 *
 * Every blob carries what its receiver needs, since each Device only knows what it was given:
 *   key package  "LKP1" identity, signature key, package id, last-resort flag, checksum
 *   packet       "LCP1" type ('M' message, 'C' commit, 'W' welcome), conversation id, epoch,
 *                sender identity and key, then for 'M' the payload, for 'C'/'W' the full new
 *                member list (identity, key), for 'W' also the added (key, package id) pairs;
 *                checksum. A welcome is also the commit of the addition: members already in
 *                the conversation receive() it (Incoming.Changed), new ones join() it.
 *   saved state  "LCS1" state XORed with a stream from the key, keyed checksum.
 * Numbers are big-endian; byte arrays/strings are an i32 length and the bytes, lists an i32
 * count and the items, enums/errors an i32 variant from 1 and the fields, as in the bindings.
 * Build: cc -shared -fPIC -O2 -o liblichat_core.so stubs/lichat_core/lichat_core.c
 */
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

typedef struct { int64_t capacity, len; uint8_t *data; } RustBuffer;
typedef struct { int8_t code; RustBuffer error_buf; } RustCallStatus;

enum { KEY = 32, ID = 16 };
enum { E_MALFORMED = 1, E_INVALID_KP = 2, E_UNKNOWN_CONV = 3, E_REFUSED = 4 };
enum { IN_CHANGED = 1, IN_MESSAGE = 2, IN_REMOVED = 3 };

/* ---- writer / reader ---- */
typedef struct { uint8_t *p; size_t n, cap; } W;
typedef struct { const uint8_t *p; size_t n, i; int bad; } R;

static void w_raw(W *w, const void *s, size_t n) {
    if (w->n + n > w->cap) {
        w->cap = (w->n + n) * 2 + 16;
        w->p = realloc(w->p, w->cap);
        if (!w->p) abort();
    }
    if (n) memcpy(w->p + w->n, s, n);
    w->n += n;
}
static void w_u8(W *w, uint8_t v) { w_raw(w, &v, 1); }
static void w_u32(W *w, uint32_t v) {
    uint8_t b[4] = { v >> 24, v >> 16, v >> 8, v };
    w_raw(w, b, 4);
}
static void w_bytes(W *w, const uint8_t *p, size_t n) { w_u32(w, (uint32_t)n); w_raw(w, p, n); }
static void w_str(W *w, const char *s) { w_bytes(w, (const uint8_t *)s, strlen(s)); }

static uint32_t r_u32(R *r) {
    if (r->bad || r->n - r->i < 4) { r->bad = 1; return 0; }
    const uint8_t *b = r->p + r->i;
    r->i += 4;
    return (uint32_t)b[0] << 24 | (uint32_t)b[1] << 16 | (uint32_t)b[2] << 8 | b[3];
}
static uint8_t r_u8(R *r) {
    if (r->bad || r->i >= r->n) { r->bad = 1; return 0; }
    return r->p[r->i++];
}
static const uint8_t *r_bytes(R *r, uint32_t *n) {
    *n = r_u32(r);
    if (r->bad || r->n - r->i < *n) { r->bad = 1; *n = 0; return NULL; }
    const uint8_t *p = r->p + r->i;
    r->i += *n;
    return p;
}
/* A byte field of exactly len bytes copied to out. */
static void r_fixed(R *r, uint8_t *out, uint32_t len) {
    uint32_t n;
    const uint8_t *p = r_bytes(r, &n);
    if (n != len) r->bad = 1;
    else memcpy(out, p, n);
}
static char *r_str(R *r) {
    uint32_t n;
    const uint8_t *p = r_bytes(r, &n);
    if (r->bad || memchr(p, 0, n)) { r->bad = 1; return NULL; }
    char *s = malloc(n + 1);
    memcpy(s, p, n);
    s[n] = 0;
    return s;
}

/* ---- checksums, random bytes, keyed stream (no real crypto) ---- */
static uint64_t fnv(uint64_t h, const uint8_t *p, size_t n) {
    for (size_t i = 0; i < n; i++) h = (h ^ p[i]) * 0x100000001b3ULL;
    return h;
}
static const uint64_t FNV0 = 0xcbf29ce484222325ULL;
static uint64_t mix(uint64_t *s) {
    uint64_t z = (*s += 0x9e3779b97f4a7c15ULL);
    z = (z ^ (z >> 30)) * 0xbf58476d1ce4e5b9ULL;
    z = (z ^ (z >> 27)) * 0x94d049bb133111ebULL;
    return z ^ (z >> 31);
}
static void rnd(uint8_t *p, size_t n) {
    FILE *f = fopen("/dev/urandom", "rb");
    size_t k = f ? fread(p, 1, n, f) : 0;
    if (f) fclose(f);
    static uint64_t s;
    if (!s) s = (uint64_t)time(NULL) ^ (uint64_t)(uintptr_t)&s;
    for (; k < n; k++) p[k] = (uint8_t)mix(&s);
}
static void put64(uint8_t *b, uint64_t v) { for (int i = 7; i >= 0; i--, v >>= 8) b[i] = (uint8_t)v; }

/* Appends the checksum of everything written so far. */
static void w_close(W *w) { uint8_t b[8]; put64(b, fnv(FNV0, w->p, w->n)); w_raw(w, b, 8); }
/* Checks magic and checksum; the reader then covers the body between them. */
static int r_open(R *r, const uint8_t *p, size_t n, const char *magic) {
    uint8_t b[8];
    memset(r, 0, sizeof *r);
    if (n < 12 || memcmp(p, magic, 4)) return -1;
    put64(b, fnv(FNV0, p, n - 8));
    if (memcmp(b, p + n - 8, 8)) return -1;
    r->p = p + 4;
    r->n = n - 12;
    return 0;
}

/* ---- state ---- */
typedef struct { char *id; uint8_t key[KEY]; } Member;
typedef struct { uint8_t id[ID]; uint32_t epoch; uint32_t n; Member *m; } Conv;
typedef struct { uint8_t id[ID]; uint8_t used, last; } Kp;
typedef struct {
    int rc;
    char *identity;
    uint8_t key[KEY];
    uint32_t nkp, nconv;
    Kp *kp;
    Conv *conv;
} Device;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static void members_free(Member *m, uint32_t n) {
    for (uint32_t i = 0; m && i < n; i++) free(m[i].id);
    free(m);
}
static void conv_drop(Device *d, Conv *c) {
    members_free(c->m, c->n);
    *c = d->conv[--d->nconv];
}
static void device_free(Device *d) {
    while (d->nconv) conv_drop(d, d->conv);
    free(d->conv);
    free(d->kp);
    free(d->identity);
    free(d);
}
static Conv *conv_find(Device *d, const uint8_t *id, uint32_t n) {
    for (uint32_t i = 0; n == ID && i < d->nconv; i++)
        if (!memcmp(d->conv[i].id, id, ID)) return &d->conv[i];
    return NULL;
}
static Conv *conv_add(Device *d) {
    d->conv = realloc(d->conv, (d->nconv + 1) * sizeof(Conv));
    Conv *c = &d->conv[d->nconv++];
    memset(c, 0, sizeof *c);
    return c;
}
static Member *member_push(Member **m, uint32_t *n, const char *id, const uint8_t *key) {
    *m = realloc(*m, (*n + 1) * sizeof(Member));
    Member *x = &(*m)[(*n)++];
    x->id = strdup(id);
    memcpy(x->key, key, KEY);
    return x;
}
static int member_has(const Member *m, uint32_t n, const uint8_t *key) {
    for (uint32_t i = 0; i < n; i++)
        if (!memcmp(m[i].key, key, KEY)) return 1;
    return 0;
}
static void w_members(W *w, const Member *m, uint32_t n) {
    w_u32(w, n);
    for (uint32_t i = 0; i < n; i++) { w_str(w, m[i].id); w_bytes(w, m[i].key, KEY); }
}
static Member *r_members(R *r, uint32_t *n) {
    uint32_t count = r_u32(r);
    Member *m = NULL;
    *n = 0;
    if (count > (r->n - r->i) / 8) r->bad = 1;
    for (uint32_t i = 0; i < count && !r->bad; i++) {
        uint8_t key[KEY];
        char *id = r_str(r);
        r_fixed(r, key, KEY);
        if (!r->bad) member_push(&m, n, id, key);
        free(id);
    }
    if (r->bad) { members_free(m, *n); *n = 0; return NULL; }
    return m;
}

/* ---- call plumbing ---- */
static RustBuffer out(W *w) {
    if (!w->p) { w->p = malloc(1); w->cap = 1; }
    RustBuffer b = { (int64_t)w->cap, (int64_t)w->n, w->p };
    return b;
}
static RustBuffer none(void) { RustBuffer b = { 0, 0, NULL }; return b; }
static RustBuffer fail(RustCallStatus *st, int variant, const char *reason) {
    W w = { 0 };
    w_u32(&w, (uint32_t)variant);
    if (variant != E_UNKNOWN_CONV) w_str(&w, reason);
    st->code = 1;
    st->error_buf = out(&w);
    return none();
}
static void panic(RustCallStatus *st, const char *msg) {
    W w = { 0 };
    w_raw(&w, msg, strlen(msg));
    st->code = 2;
    st->error_buf = out(&w);
}
static RustBuffer ret_bytes(const uint8_t *p, size_t n) { W w = { 0 }; w_bytes(&w, p, n); return out(&w); }
/* Reader over an argument buffer. */
static R arg(RustBuffer b) { R r = { b.data, (size_t)b.len, 0, 0 }; return r; }
/* A ByteArray argument (i32 length, bytes) as the reader's body. */
static const uint8_t *arg_bytes(RustBuffer b, uint32_t *n, int *bad) {
    R r = arg(b);
    const uint8_t *p = r_bytes(&r, n);
    *bad = r.bad || r.i != r.n;
    return p;
}
static char *arg_str(RustBuffer b) {
    char *s = malloc((size_t)b.len + 1);
    if (b.len) memcpy(s, b.data, (size_t)b.len);
    s[b.len] = 0;
    return s;
}

static Device *enter(int64_t h) { pthread_mutex_lock(&lock); return (Device *)(intptr_t)h; }
/* Methods own the cloned handle they are called with and release it here. */
static void leave(Device *d) {
    if (--d->rc == 0) device_free(d);
    pthread_mutex_unlock(&lock);
}

/* ---- key packages ---- */
static void w_kp(W *out, const Device *d, const Kp *k) {
    W w = { 0 };
    w_raw(&w, "LKP1", 4);
    w_str(&w, d->identity);
    w_bytes(&w, d->key, KEY);
    w_bytes(&w, k->id, ID);
    w_u8(&w, k->last);
    w_close(&w);
    w_bytes(out, w.p, w.n);
    free(w.p);
}
static Kp *kp_new(Device *d, uint8_t last) {
    d->kp = realloc(d->kp, (d->nkp + 1) * sizeof(Kp));
    Kp *k = &d->kp[d->nkp++];
    rnd(k->id, ID);
    k->used = 0;
    k->last = last;
    return k;
}
/* Parses a key package; identity is malloc'd. */
static int kp_parse(const uint8_t *p, size_t n, char **identity, uint8_t *key, uint8_t *id) {
    R r;
    *identity = NULL;
    if (r_open(&r, p, n, "LKP1")) return -1;
    *identity = r_str(&r);
    r_fixed(&r, key, KEY);
    r_fixed(&r, id, ID);
    r_u8(&r);
    if (r.bad || r.i != r.n) { free(*identity); *identity = NULL; return -1; }
    return 0;
}

/* ---- packets ---- */
typedef struct {
    uint8_t type, conv[ID], key[KEY];
    uint32_t epoch;
    char *sender;
    R body;
} Packet;

static void w_head(W *w, uint8_t type, const Device *d, const Conv *c) {
    w_raw(w, "LCP1", 4);
    w_u8(w, type);
    w_bytes(w, c->id, ID);
    w_u32(w, c->epoch);
    w_str(w, d->identity);
    w_bytes(w, d->key, KEY);
}
static int packet_parse(const uint8_t *p, size_t n, Packet *k) {
    memset(k, 0, sizeof *k);
    if (r_open(&k->body, p, n, "LCP1")) return -1;
    k->type = r_u8(&k->body);
    r_fixed(&k->body, k->conv, ID);
    k->epoch = r_u32(&k->body);
    k->sender = r_str(&k->body);
    r_fixed(&k->body, k->key, KEY);
    if (k->body.bad || (k->type != 'M' && k->type != 'C' && k->type != 'W')) {
        free(k->sender);
        k->sender = NULL;
        return -1;
    }
    return 0;
}
/* Moves the conversation to the new member list and epoch; a device left out drops it. */
static void apply(Device *d, Conv *c, Member *m, uint32_t n) {
    members_free(c->m, c->n);
    c->m = m;
    c->n = n;
    c->epoch++;
    if (!member_has(m, n, d->key)) conv_drop(d, c);
}
/* A commit packet moving c to the member list m, applied locally too. */
static RustBuffer commit(Device *d, Conv *c, Member *m, uint32_t n) {
    W w = { 0 };
    w_head(&w, 'C', d, c);
    w_members(&w, m, n);
    w_close(&w);
    apply(d, c, m, n);
    RustBuffer b = ret_bytes(w.p, w.n);
    free(w.p);
    return b;
}
/* Adds the key packages of list to c and returns Started(conversation, welcome). */
static RustBuffer add(Device *d, Conv *c, RustBuffer list, RustCallStatus *st) {
    R r = arg(list);
    uint32_t count = r_u32(&r), n = 0;
    Member *m = NULL;
    W refs = { 0 }, w = { 0 };
    RustBuffer res = none();
    for (uint32_t i = 0; i < c->n; i++) member_push(&m, &n, c->m[i].id, c->m[i].key);
    w_u32(&refs, count);
    for (uint32_t i = 0; i < count && !r.bad; i++) {
        uint32_t kn;
        const uint8_t *kp = r_bytes(&r, &kn);
        char *identity;
        uint8_t key[KEY], id[ID];
        if (r.bad) break;
        if (kp_parse(kp, kn, &identity, key, id)) { fail(st, E_INVALID_KP, "unreadable key package"); goto done; }
        if (member_has(m, n, key)) {
            free(identity);
            fail(st, E_REFUSED, "device is already a member");
            goto done;
        }
        member_push(&m, &n, identity, key);
        free(identity);
        w_bytes(&refs, key, KEY);
        w_bytes(&refs, id, ID);
    }
    if (r.bad || r.i != r.n) { fail(st, E_MALFORMED, "key package list"); goto done; }
    w_head(&w, 'W', d, c);
    w_members(&w, m, n);
    w_raw(&w, refs.p, refs.n);
    w_close(&w);
    apply(d, c, m, n);
    m = NULL;
    {
        W s = { 0 };
        w_bytes(&s, c->id, ID);
        w_bytes(&s, w.p, w.n);
        res = out(&s);
    }
done:
    members_free(m, n);
    free(refs.p);
    free(w.p);
    return res;
}

/* ---- exported: contract, checksums, buffers, handles ---- */
uint32_t ffi_lichat_core_uniffi_contract_version(void) { return 30; }
#define CK(name, v) uint16_t uniffi_lichat_core_checksum_##name(void) { return v; }
CK(func_conversation_of, 59548)
CK(func_key_package_owner, 34297)
CK(method_device_add_members, 33113)
CK(method_device_conversations, 53091)
CK(method_device_device_keys, 37153)
CK(method_device_encrypt, 39191)
CK(method_device_identity, 60767)
CK(method_device_identity_key, 52887)
CK(method_device_join, 41043)
CK(method_device_key_packages, 13587)
CK(method_device_last_resort_key_package, 15896)
CK(method_device_members, 56700)
CK(method_device_receive, 13956)
CK(method_device_remove_device, 48914)
CK(method_device_remove_members, 47547)
CK(method_device_safety_code, 2509)
CK(method_device_save, 58865)
CK(method_device_start_conversation, 37641)
CK(method_device_update_keys, 31931)
CK(constructor_device_load, 2110)
CK(constructor_device_new, 64080)

RustBuffer ffi_lichat_core_rustbuffer_alloc(int64_t size, RustCallStatus *st) {
    if (size < 0) { panic(st, "negative buffer size"); return none(); }
    RustBuffer b = { size, size, calloc(1, size ? (size_t)size : 1) };
    return b;
}
void ffi_lichat_core_rustbuffer_free(RustBuffer b, RustCallStatus *st) { (void)st; free(b.data); }

int64_t uniffi_lichat_core_fn_clone_device(int64_t h, RustCallStatus *st) {
    (void)st;
    pthread_mutex_lock(&lock);
    ((Device *)(intptr_t)h)->rc++;
    pthread_mutex_unlock(&lock);
    return h;
}
void uniffi_lichat_core_fn_free_device(int64_t h, RustCallStatus *st) { (void)st; leave(enter(h)); }

int64_t uniffi_lichat_core_fn_constructor_device_new(RustBuffer identity, RustCallStatus *st) {
    (void)st;
    Device *d = calloc(1, sizeof *d);
    d->rc = 1;
    d->identity = arg_str(identity);
    rnd(d->key, KEY);
    free(identity.data);
    return (int64_t)(intptr_t)d;
}

/* ---- save / load ---- */
static void stream(const uint8_t *key, size_t kn, uint8_t *p, size_t n) {
    uint64_t s = fnv(FNV0 ^ 0x5eed, key, kn), v = 0;
    for (size_t i = 0; i < n; i++) {
        if (i % 8 == 0) v = mix(&s);
        p[i] ^= (uint8_t)(v >> (8 * (i % 8)));
    }
}
static void tag(const uint8_t *key, size_t kn, const uint8_t *p, size_t n, uint8_t *t) {
    put64(t, fnv(fnv(FNV0, key, kn), p, n));
}

RustBuffer uniffi_lichat_core_fn_method_device_save(int64_t h, RustBuffer key, RustCallStatus *st) {
    Device *d = enter(h);
    uint32_t kn;
    int bad;
    const uint8_t *k = arg_bytes(key, &kn, &bad);
    RustBuffer res = none();
    if (bad) fail(st, E_MALFORMED, "key");
    else {
        W w = { 0 };
        uint8_t t[8];
        w_raw(&w, "LCS1", 4);
        w_str(&w, d->identity);
        w_bytes(&w, d->key, KEY);
        w_u32(&w, d->nkp);
        for (uint32_t i = 0; i < d->nkp; i++) {
            w_bytes(&w, d->kp[i].id, ID);
            w_u8(&w, d->kp[i].used);
            w_u8(&w, d->kp[i].last);
        }
        w_u32(&w, d->nconv);
        for (uint32_t i = 0; i < d->nconv; i++) {
            w_bytes(&w, d->conv[i].id, ID);
            w_u32(&w, d->conv[i].epoch);
            w_members(&w, d->conv[i].m, d->conv[i].n);
        }
        tag(k, kn, w.p + 4, w.n - 4, t);
        stream(k, kn, w.p + 4, w.n - 4);
        w_raw(&w, t, 8);
        res = ret_bytes(w.p, w.n);
        free(w.p);
    }
    free(key.data);
    leave(d);
    return res;
}

int64_t uniffi_lichat_core_fn_constructor_device_load(RustBuffer sealed, RustBuffer key, RustCallStatus *st) {
    uint32_t sn, kn;
    int bad1, bad2;
    const uint8_t *s = arg_bytes(sealed, &sn, &bad1), *k = arg_bytes(key, &kn, &bad2);
    Device *d = NULL;
    uint8_t *p = NULL, t[8];
    if (bad1 || bad2 || sn < 12 || memcmp(s, "LCS1", 4)) { fail(st, E_MALFORMED, "not a saved state"); goto done; }
    p = malloc(sn);
    memcpy(p, s + 4, sn - 12);
    stream(k, kn, p, sn - 12);
    tag(k, kn, p, sn - 12, t);
    if (memcmp(t, s + sn - 8, 8)) { fail(st, E_REFUSED, "wrong key"); goto done; }
    R r = { p, sn - 12, 0, 0 };
    d = calloc(1, sizeof *d);
    d->rc = 1;
    d->identity = r_str(&r);
    r_fixed(&r, d->key, KEY);
    uint32_t n = r_u32(&r);
    if (n > r.n / 4) r.bad = 1;
    for (uint32_t i = 0; i < n && !r.bad; i++) {
        Kp *x = kp_new(d, 0);
        r_fixed(&r, x->id, ID);
        x->used = r_u8(&r);
        x->last = r_u8(&r);
    }
    n = r_u32(&r);
    if (n > r.n / 4) r.bad = 1;
    for (uint32_t i = 0; i < n && !r.bad; i++) {
        Conv *c = conv_add(d);
        r_fixed(&r, c->id, ID);
        c->epoch = r_u32(&r);
        c->m = r_members(&r, &c->n);
    }
    if (r.bad || r.i != r.n) {
        device_free(d);
        d = NULL;
        fail(st, E_MALFORMED, "saved state");
    }
done:
    free(p);
    free(sealed.data);
    free(key.data);
    return (int64_t)(intptr_t)d;
}

/* ---- exported: device methods ---- */
RustBuffer uniffi_lichat_core_fn_method_device_identity(int64_t h, RustCallStatus *st) {
    (void)st;
    Device *d = enter(h);
    W w = { 0 };
    w_raw(&w, d->identity, strlen(d->identity));
    leave(d);
    return out(&w);
}
RustBuffer uniffi_lichat_core_fn_method_device_identity_key(int64_t h, RustCallStatus *st) {
    (void)st;
    Device *d = enter(h);
    RustBuffer b = ret_bytes(d->key, KEY);
    leave(d);
    return b;
}
RustBuffer uniffi_lichat_core_fn_method_device_key_packages(int64_t h, int32_t count, RustCallStatus *st) {
    (void)st;
    Device *d = enter(h);
    W w = { 0 };
    w_u32(&w, (uint32_t)count);
    for (uint32_t i = 0; i < (uint32_t)count; i++) w_kp(&w, d, kp_new(d, 0));
    leave(d);
    return out(&w);
}
RustBuffer uniffi_lichat_core_fn_method_device_last_resort_key_package(int64_t h, RustCallStatus *st) {
    (void)st;
    Device *d = enter(h);
    Kp *k = NULL;
    for (uint32_t i = 0; i < d->nkp && !k; i++)
        if (d->kp[i].last) k = &d->kp[i];
    W w = { 0 };
    w_kp(&w, d, k ? k : kp_new(d, 1));
    leave(d);
    return out(&w);
}
RustBuffer uniffi_lichat_core_fn_method_device_conversations(int64_t h, RustCallStatus *st) {
    (void)st;
    Device *d = enter(h);
    W w = { 0 };
    w_u32(&w, d->nconv);
    for (uint32_t i = 0; i < d->nconv; i++) w_bytes(&w, d->conv[i].id, ID);
    leave(d);
    return out(&w);
}

RustBuffer uniffi_lichat_core_fn_method_device_start_conversation(int64_t h, RustBuffer kps, RustCallStatus *st) {
    Device *d = enter(h);
    Conv *c = conv_add(d);
    rnd(c->id, ID);
    member_push(&c->m, &c->n, d->identity, d->key);
    RustBuffer res = add(d, c, kps, st);
    if (st->code) conv_drop(d, c);
    free(kps.data);
    leave(d);
    return res;
}

/* Looks up the conversation argument; on failure sets the error and returns NULL. */
static Conv *conv_arg(Device *d, RustBuffer b, RustCallStatus *st) {
    uint32_t n;
    int bad;
    const uint8_t *id = arg_bytes(b, &n, &bad);
    Conv *c = bad ? NULL : conv_find(d, id, n);
    if (bad) fail(st, E_MALFORMED, "conversation id");
    else if (!c) fail(st, E_UNKNOWN_CONV, NULL);
    free(b.data);
    return c;
}

RustBuffer uniffi_lichat_core_fn_method_device_add_members(int64_t h, RustBuffer conv, RustBuffer kps, RustCallStatus *st) {
    Device *d = enter(h);
    Conv *c = conv_arg(d, conv, st);
    RustBuffer res = c ? add(d, c, kps, st) : none();
    free(kps.data);
    leave(d);
    return res;
}

RustBuffer uniffi_lichat_core_fn_method_device_join(int64_t h, RustBuffer welcome, RustCallStatus *st) {
    Device *d = enter(h);
    uint32_t n, count, mn = 0;
    int bad;
    const uint8_t *p = arg_bytes(welcome, &n, &bad);
    Packet k;
    Member *m = NULL;
    Kp *mine = NULL;
    RustBuffer res = none();
    if (bad || packet_parse(p, n, &k)) { fail(st, E_MALFORMED, "not a welcome"); goto end; }
    if (k.type != 'W') { fail(st, E_MALFORMED, "not a welcome"); goto done; }
    m = r_members(&k.body, &mn);
    count = r_u32(&k.body);
    for (uint32_t i = 0; i < count && !k.body.bad; i++) {
        uint8_t key[KEY], id[ID];
        r_fixed(&k.body, key, KEY);
        r_fixed(&k.body, id, ID);
        for (uint32_t j = 0; j < d->nkp && !k.body.bad; j++)
            if (!memcmp(key, d->key, KEY) && !memcmp(id, d->kp[j].id, ID)) mine = &d->kp[j];
    }
    if (k.body.bad || k.body.i != k.body.n) fail(st, E_MALFORMED, "welcome");
    else if (!mine || !member_has(m, mn, d->key)) fail(st, E_REFUSED, "no key package of this device in the welcome");
    else if (mine->used) fail(st, E_REFUSED, "key package already used");
    else if (conv_find(d, k.conv, ID)) fail(st, E_REFUSED, "already in the conversation");
    else {
        Conv *c = conv_add(d);
        memcpy(c->id, k.conv, ID);
        c->epoch = k.epoch + 1;
        c->m = m;
        c->n = mn;
        m = NULL;
        mine->used = !mine->last;
        res = ret_bytes(c->id, ID);
    }
done:
    members_free(m, mn);
    free(k.sender);
end:
    free(welcome.data);
    leave(d);
    return res;
}

RustBuffer uniffi_lichat_core_fn_method_device_encrypt(int64_t h, RustBuffer conv, RustBuffer payload, RustCallStatus *st) {
    Device *d = enter(h);
    Conv *c = conv_arg(d, conv, st);
    uint32_t n;
    int bad;
    const uint8_t *p = arg_bytes(payload, &n, &bad);
    RustBuffer res = none();
    if (c && bad) fail(st, E_MALFORMED, "payload");
    else if (c) {
        W w = { 0 };
        w_head(&w, 'M', d, c);
        w_bytes(&w, p, n);
        w_close(&w);
        res = ret_bytes(w.p, w.n);
        free(w.p);
    }
    free(payload.data);
    leave(d);
    return res;
}

RustBuffer uniffi_lichat_core_fn_method_device_receive(int64_t h, RustBuffer data, RustCallStatus *st) {
    Device *d = enter(h);
    uint32_t n;
    int bad;
    const uint8_t *p = arg_bytes(data, &n, &bad);
    Packet k;
    Conv *c;
    RustBuffer res = none();
    if (bad || packet_parse(p, n, &k)) { fail(st, E_MALFORMED, "unreadable packet"); goto end; }
    if (!(c = conv_find(d, k.conv, ID))) fail(st, E_UNKNOWN_CONV, NULL);
    else if (!memcmp(k.key, d->key, KEY)) fail(st, E_REFUSED, "own packet");
    else if (!member_has(c->m, c->n, k.key)) fail(st, E_REFUSED, "sender is not a member");
    else if (k.type == 'M') {
        uint32_t pn;
        const uint8_t *pl = r_bytes(&k.body, &pn);
        if (k.body.bad || k.body.i != k.body.n) fail(st, E_MALFORMED, "message");
        else {
            W w = { 0 };
            w_u32(&w, IN_MESSAGE);
            w_bytes(&w, k.conv, ID);
            w_str(&w, k.sender);
            w_bytes(&w, pl, pn);
            res = out(&w);
        }
    } else if (k.epoch != c->epoch) fail(st, E_REFUSED, "commit for another epoch");
    else {
        uint32_t mn;
        Member *m = r_members(&k.body, &mn);
        if (k.body.bad) fail(st, E_MALFORMED, "commit");
        else {
            W w = { 0 };
            w_u32(&w, member_has(m, mn, d->key) ? IN_CHANGED : IN_REMOVED);
            apply(d, c, m, mn);
            w_bytes(&w, k.conv, ID);
            w_str(&w, k.sender);
            res = out(&w);
        }
    }
    free(k.sender);
end:
    free(data.data);
    leave(d);
    return res;
}

RustBuffer uniffi_lichat_core_fn_method_device_remove_members(int64_t h, RustBuffer conv, RustBuffer ids, RustCallStatus *st) {
    Device *d = enter(h);
    Conv *c = conv_arg(d, conv, st);
    R r = arg(ids);
    uint32_t count = r_u32(&r), n = 0;
    if (count >= 1024) r.bad = 1, count = 0;
    char **gone = calloc(count + 1, sizeof(char *));
    Member *m = NULL;
    RustBuffer res = none();
    for (uint32_t i = 0; i < count && !r.bad; i++) gone[i] = r_str(&r);
    if (!c) goto done;
    if (r.bad || r.i != r.n) { fail(st, E_MALFORMED, "identities"); goto done; }
    for (uint32_t i = 0; i < c->n; i++) {
        int drop = 0;
        for (uint32_t j = 0; j < count; j++) drop |= !strcmp(c->m[i].id, gone[j]);
        if (!drop) member_push(&m, &n, c->m[i].id, c->m[i].key);
    }
    if (n == c->n) { members_free(m, n); fail(st, E_REFUSED, "not a member"); }
    else res = commit(d, c, m, n);
done:
    for (uint32_t i = 0; i < count; i++) free(gone[i]);
    free(gone);
    free(ids.data);
    leave(d);
    return res;
}

RustBuffer uniffi_lichat_core_fn_method_device_remove_device(int64_t h, RustBuffer conv, RustBuffer key, RustCallStatus *st) {
    Device *d = enter(h);
    Conv *c = conv_arg(d, conv, st);
    uint32_t kn, n = 0;
    int bad;
    const uint8_t *k = arg_bytes(key, &kn, &bad);
    Member *m = NULL;
    RustBuffer res = none();
    if (c && (bad || kn != KEY)) fail(st, E_MALFORMED, "signature key");
    else if (c) {
        for (uint32_t i = 0; i < c->n; i++)
            if (memcmp(c->m[i].key, k, KEY)) member_push(&m, &n, c->m[i].id, c->m[i].key);
        if (n == c->n) { members_free(m, n); fail(st, E_REFUSED, "not a member"); }
        else res = commit(d, c, m, n);
    }
    free(key.data);
    leave(d);
    return res;
}

RustBuffer uniffi_lichat_core_fn_method_device_update_keys(int64_t h, RustBuffer conv, RustCallStatus *st) {
    Device *d = enter(h);
    Conv *c = conv_arg(d, conv, st);
    RustBuffer res = none();
    if (c) {
        Member *m = NULL;
        uint32_t n = 0;
        for (uint32_t i = 0; i < c->n; i++) member_push(&m, &n, c->m[i].id, c->m[i].key);
        res = commit(d, c, m, n);
    }
    leave(d);
    return res;
}

RustBuffer uniffi_lichat_core_fn_method_device_members(int64_t h, RustBuffer conv, RustCallStatus *st) {
    Device *d = enter(h);
    Conv *c = conv_arg(d, conv, st);
    RustBuffer res = none();
    if (c) {
        W w = { 0 }, items = { 0 };
        uint32_t n = 0;
        for (uint32_t i = 0; i < c->n; i++) {
            int seen = 0;
            for (uint32_t j = 0; j < i; j++) seen |= !strcmp(c->m[i].id, c->m[j].id);
            if (!seen) { w_str(&items, c->m[i].id); n++; }
        }
        w_u32(&w, n);
        w_raw(&w, items.p, items.n);
        free(items.p);
        res = out(&w);
    }
    leave(d);
    return res;
}

RustBuffer uniffi_lichat_core_fn_method_device_device_keys(int64_t h, RustBuffer conv, RustBuffer identity, RustCallStatus *st) {
    Device *d = enter(h);
    Conv *c = conv_arg(d, conv, st);
    char *id = arg_str(identity);
    RustBuffer res = none();
    if (c) {
        W w = { 0 }, items = { 0 };
        uint32_t n = 0;
        for (uint32_t i = 0; i < c->n; i++)
            if (!strcmp(c->m[i].id, id)) { w_bytes(&items, c->m[i].key, KEY); n++; }
        w_u32(&w, n);
        w_raw(&w, items.p, items.n);
        free(items.p);
        res = out(&w);
    }
    free(id);
    free(identity.data);
    leave(d);
    return res;
}

RustBuffer uniffi_lichat_core_fn_method_device_safety_code(int64_t h, RustBuffer conv, RustCallStatus *st) {
    Device *d = enter(h);
    Conv *c = conv_arg(d, conv, st);
    RustBuffer res = none();
    if (c) {
        uint8_t code[32];
        for (int part = 0; part < 4; part++) {
            uint64_t x = fnv(FNV0 + (uint64_t)part, c->id, ID);
            for (uint32_t i = 0; i < c->n; i++) {
                x = fnv(x, (const uint8_t *)c->m[i].id, strlen(c->m[i].id) + 1);
                x = fnv(x, c->m[i].key, KEY);
            }
            put64(code + 8 * part, mix(&x));
        }
        res = ret_bytes(code, sizeof code);
    }
    leave(d);
    return res;
}

/* ---- exported: functions ---- */
RustBuffer uniffi_lichat_core_fn_func_conversation_of(RustBuffer packet, RustCallStatus *st) {
    uint32_t n;
    int bad;
    const uint8_t *p = arg_bytes(packet, &n, &bad);
    Packet k;
    RustBuffer res = none();
    if (bad || packet_parse(p, n, &k)) fail(st, E_MALFORMED, "unreadable packet");
    else { res = ret_bytes(k.conv, ID); free(k.sender); }
    free(packet.data);
    return res;
}

RustBuffer uniffi_lichat_core_fn_func_key_package_owner(RustBuffer kp, RustCallStatus *st) {
    uint32_t n;
    int bad;
    const uint8_t *p = arg_bytes(kp, &n, &bad);
    char *identity = NULL;
    uint8_t key[KEY], id[ID];
    RustBuffer res = none();
    if (bad || kp_parse(p, n, &identity, key, id)) fail(st, E_INVALID_KP, "unreadable key package");
    else {
        W w = { 0 };
        w_str(&w, identity);
        w_bytes(&w, key, KEY);
        res = out(&w);
    }
    free(identity);
    free(kp.data);
    return res;
}
