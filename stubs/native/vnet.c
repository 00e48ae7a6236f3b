/*
 * Stand-in for libVnProjectForAndroid, the VNET engine, which is not rebuilt
 * here: it exports the same JNA entry points, and its answers are built from
 * the input packets, nothing is canned. Names map to addresses in 198.18.0.0/15
 * by a hash (remembered for PTR), DNS replies are made from the query packet
 * read off the tun device, and ICMP echo requests are turned into echo replies.
 */
#include <stdint.h>
#include <stdio.h>
#include <string.h>

typedef void (*stop_cb)(void);
typedef void (*rreq_cb)(const char *vip, const char *dns);
typedef void (*ack_cb)(const unsigned char *p, int nread, const char *answer);
typedef void (*pnic_cb)(const unsigned char *p, int nread);
typedef void (*rip_cb)(const char *rip);

#define PKT_MAX 2048      /* reply buffers: PKT_MAX + 8 bytes */
#define QUERY_MAX 16384   /* size of the byte[] copy Java passes in */
#define NAME_LEN 253      /* longest name remembered */
#define TABLE_SIZE 64

static struct { uint32_t addr; char name[NAME_LEN + 1]; } table[TABLE_SIZE];
static int table_next;               /* ring: the slot to fill next (the oldest) */
static pnic_cb pnic_func;

static void put16(unsigned char *p, unsigned v)
{
    p[0] = (unsigned char)(v >> 8), p[1] = (unsigned char)v;
}
static unsigned get16(const unsigned char *p) { return (unsigned)p[0] << 8 | p[1]; }

/* One's complement sum of 16-bit big-endian words, added to acc. */
static uint32_t sum16(const unsigned char *p, int len, uint32_t acc)
{
    for (int i = 0; i + 1 < len; i += 2)
        acc += get16(p + i);
    return len & 1 ? acc + ((uint32_t)p[len - 1] << 8) : acc;
}

static unsigned csum_fold(uint32_t acc)
{
    while (acc >> 16)
        acc = (acc & 0xFFFF) + (acc >> 16);
    return ~acc & 0xFFFF;
}

static void dotted(uint32_t a, char *out)
{
    snprintf(out, 16, "%u.%u.%u.%u", (unsigned)(a >> 24), (unsigned)(a >> 16 & 255),
             (unsigned)(a >> 8 & 255), (unsigned)(a & 255));
}

/* name -> address: h = FNV-1a 32 of the ASCII-lower-cased name,
 * 198 . 18 + (h & 1) . (h >> 8) & 255 . (h >> 16) % 254 + 1.
 * The pair is remembered (names of 1..253 chars) for PTR. */
static uint32_t derive(const char *name)
{
    char low[NAME_LEN + 1];
    uint32_t h = 2166136261u;
    size_t n = 0;
    for (const char *s = name ? name : ""; *s; s++, n++) {
        unsigned char c = (unsigned char)*s;
        if (c >= 'A' && c <= 'Z')
            c += 'a' - 'A';
        h = (h ^ c) * 16777619u;
        if (n < NAME_LEN)
            low[n] = (char)c;
    }
    uint32_t a = 198u << 24 | (18u + (h & 1)) << 16 | (h >> 8 & 255) << 8 | ((h >> 16) % 254 + 1);
    if (n > 0 && n <= NAME_LEN) {   /* remember a new name, replacing the oldest */
        int i = 0;
        low[n] = 0;
        while (i < TABLE_SIZE && strcmp(table[i].name, low))
            i++;
        if (i == TABLE_SIZE) {
            table[table_next].addr = a, strcpy(table[table_next].name, low);
            table_next = (table_next + 1) % TABLE_SIZE;
        }
    }
    return a;
}

/* Copies the most recently added name for address a into out; 1 if found. */
static int lookup(uint32_t a, char *out)
{
    for (int k = 1; k <= TABLE_SIZE; k++) {
        int i = (table_next - k + TABLE_SIZE) % TABLE_SIZE;
        if (table[i].addr == a && table[i].name[0])
            return strcpy(out, table[i].name) != NULL;
    }
    return 0;
}

/* Dotted name -> DNS labels in out (256 bytes); returns the length or -1. */
static int encode_name(const char *name, unsigned char *out)
{
    int n = 0;
    while (*name) {
        const char *dot = strchr(name, '.');
        int len = dot ? (int)(dot - name) : (int)strlen(name);
        if (len > 63 || n + len + 2 > 255)
            return -1;
        if (len)   /* empty labels (a trailing dot) are skipped */
            out[n] = (unsigned char)len, memcpy(out + n + 1, name, (size_t)len), n += len + 1;
        name += len + (dot != NULL);
    }
    out[n++] = 0;
    return n;
}

/* Checks an IPv4/UDP/DNS query whose QNAME is qlen bytes; returns the
 * offset of its question or -1. */
static int question_at(const unsigned char *q, int qlen)
{
    if (!q || (q[0] >> 4) != 4 || q[9] != 17)
        return -1;
    int ihl = (q[0] & 15) * 4, tot = (int)get16(q + 2), off = ihl + 8 + 12;
    if (ihl < 20 || tot > QUERY_MAX || qlen < 1 || qlen > 255 || off + qlen + 4 > tot)
        return -1;
    return off;
}

/* Writes IPv4 and UDP headers in front of the len DNS bytes at out + 28,
 * with the query's addresses and ports swapped; returns the packet length. */
static int ip_udp_finish(unsigned char *out, const unsigned char *q, int len)
{
    int ihl = (q[0] & 15) * 4, tot = 28 + len;
    memset(out, 0, 28);
    out[0] = 0x45, out[8] = 64, out[9] = 17;       /* version/IHL, TTL, UDP */
    put16(out + 2, (unsigned)tot);
    put16(out + 6, 0x4000);                        /* DF */
    memcpy(out + 12, q + 16, 4), memcpy(out + 16, q + 12, 4);
    put16(out + 10, csum_fold(sum16(out, 20, 0)));
    memcpy(out + 20, q + ihl + 2, 2), memcpy(out + 22, q + ihl, 2);
    put16(out + 24, (unsigned)(8 + len));
    uint32_t pseudo = sum16(out + 12, 8, 17u + 8u + (uint32_t)len);
    unsigned c = csum_fold(sum16(out + 20, 8 + len, pseudo));
    put16(out + 26, c ? c : 0xFFFF);
    return tot;
}

/* Builds the whole reply to query q into out: DNS header, the question
 * copied, one answer RR (pointer to the question name) if rdata is given.
 * Returns the packet length or -1 if the query is malformed. */
static int dns_reply(unsigned char *out, const unsigned char *q, int qlen, unsigned id,
                     unsigned flags, unsigned type, const unsigned char *rdata, int rdlen)
{
    int qoff = question_at(q, qlen), n = 12 + qlen + 4;
    if (qoff < 0)
        return -1;
    unsigned char *d = out + 28;
    memset(d, 0, 12);
    put16(d, id & 0xFFFF), put16(d + 2, flags);
    put16(d + 4, 1), put16(d + 6, rdata != NULL);  /* QDCOUNT, ANCOUNT */
    memcpy(d + 12, q + qoff, (size_t)qlen + 4);
    if (rdata) {
        put16(d + n, 0xC00C), put16(d + n + 2, type), put16(d + n + 4, 1);  /* IN */
        put16(d + n + 6, 0), put16(d + n + 8, 60);                         /* TTL */
        put16(d + n + 10, (unsigned)rdlen);
        memcpy(d + n + 12, rdata, (size_t)rdlen);
        n += 12 + rdlen;
    }
    return ip_udp_finish(out, q, n);
}

int AndroidPonWrapper(const char *url, const char *fqdn, const char *pass, const char *newpass,
                      const char *zone, int mtu, rreq_cb rreq, stop_cb stop, rip_cb rip)
{
    char vip[16], dns[16], host[256];
    (void)pass; (void)newpass; (void)mtu; (void)stop;
    dotted(derive(fqdn), vip);
    dotted(derive(zone), dns);
    const char *h = url ? url : "", *s = strstr(h, "://");
    if (s && s < h + strcspn(h, "/"))
        h = s + 3;
    size_t n = strcspn(h, ":/");
    n = n < sizeof host ? n : sizeof host - 1;
    memcpy(host, h, n), host[n] = 0;
    if (rreq)
        rreq(vip, dns);
    if (rip)
        rip(host);
    return 0;
}

void AndroidPnicCapMWrapper(pnic_cb func) { pnic_func = func; }

/* Packets from the tun device: ICMP echo requests get an echo reply. */
void AndroidVnicPacWrapper(unsigned char *b, const char *dst, int nread)
{
    unsigned char pkt[PKT_MAX + 8];
    (void)dst;
    if (!b || !pnic_func || nread < 28 || (b[0] >> 4) != 4 || b[9] != 1)
        return;
    int ihl = (b[0] & 15) * 4, tot = (int)get16(b + 2);
    if (ihl < 20 || tot < ihl + 8 || tot > nread || tot > PKT_MAX || b[ihl] != 8)
        return;
    memcpy(pkt, b, (size_t)tot);
    memcpy(pkt + 12, b + 16, 4), memcpy(pkt + 16, b + 12, 4);
    pkt[ihl] = 0, put16(pkt + ihl + 2, 0);         /* echo reply, checksums redone */
    put16(pkt + ihl + 2, csum_fold(sum16(pkt + ihl, tot - ihl, 0)));
    put16(pkt + 10, 0), put16(pkt + 10, csum_fold(sum16(pkt, ihl, 0)));
    pnic_func(pkt, tot);
}

/* A query: answered with the address derived from name. Returns 0, or -1
 * (no callback) if the query packet is malformed. */
int AndroidEnVnicDNSWrapper(ack_cb func, unsigned char *q, const char *name, int qlen,
                            int qtype, int id, int port)
{
    unsigned char pkt[PKT_MAX + 8], rd[4];
    char ans[16];
    (void)qtype; (void)port;
    uint32_t a = derive(name);
    for (int i = 0; i < 4; i++)
        rd[i] = (unsigned char)(a >> (24 - 8 * i));
    dotted(a, ans);
    int n = dns_reply(pkt, q, qlen, (unsigned)id, 0x8180, 1, rd, 4);
    if (n > 0 && func)
        func(pkt, n, ans);
    return n > 0 ? 0 : -1;
}

/* AAAA query: NOERROR without records (the VNET is IPv4 only). */
void AndroidEnVnicAAAADNSWrapper(ack_cb func, unsigned char *q, const char *name, int qlen,
                                 int qtype, int id, int port)
{
    unsigned char pkt[PKT_MAX + 8];
    (void)name; (void)qtype; (void)port;
    int n = dns_reply(pkt, q, qlen, (unsigned)id, 0x8180, 0, NULL, 0);
    if (n > 0 && func)
        func(pkt, n, "");
}

/* PTR query for "d.c.b.a": the remembered name of a.b.c.d, else NXDOMAIN. */
void AndroidEnVnicPTRDNSWrapper(ack_cb func, unsigned char *q, const char *rev, int qlen)
{
    unsigned char pkt[PKT_MAX + 8], rd[256];
    char name[NAME_LEN + 1], tail;
    unsigned d[4];
    int found = 0, rdlen = 0;
    if (question_at(q, qlen) < 0)
        return;
    if (rev && sscanf(rev, "%3u.%3u.%3u.%3u%c", &d[0], &d[1], &d[2], &d[3], &tail) == 4
        && (d[0] | d[1] | d[2] | d[3]) < 256)
        found = lookup(d[3] << 24 | d[2] << 16 | d[1] << 8 | d[0], name)
                && (rdlen = encode_name(name, rd)) > 0;
    unsigned id = get16(q + (q[0] & 15) * 4 + 8);  /* the query's own ID */
    int n = dns_reply(pkt, q, qlen, id, found ? 0x8180 : 0x8183, 12, found ? rd : NULL, rdlen);
    if (n > 0 && func)
        func(pkt, n, found ? name : "");
}

/* The engine ends and reports it. */
void AndroidEnEndWrapper(stop_cb func) { if (func) func(); }

void AndroidEnTimerWrapper(void) {}
