/*
 * Stand-in for libecm_dec and libecm_dec_neon, the JNI library behind com.multi.emulator.utility.UnEcm,
 * which cannot be had. dec(in, out) turns an ECM v1 image back into the raw CD image, regenerating
 * what the ECM file leaves out of each sector (sync, mode, EDC, ECC) from ECMA-130, and returns 0
 * on success, non-zero on failure; the folder of out must exist.
 *
 * ECM v1: "ECM\0", then records. A record starts with a count of 1 to 5 bytes: type in bits 0-1,
 * count-1 in bits 2-6 and, while bit 7 is set, 7 more bits from each next byte. Count-1 = 0xFFFFFFFF
 * ends the records, followed by the EDC of the whole output (little-endian). Type 0 is count raw
 * bytes; types 1-3 are count sectors: 1 = Mode 1 (address + 2048 bytes stored, 2352 written),
 * 2 = Mode 2 Form 1 (subheader + 2048 stored, 2336 written from the subheader on),
 * 3 = Mode 2 Form 2 (subheader + 2324 stored, 2336 written).
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <string.h>

static uint32_t edc_table[256];
/* In GF(2^8) with x^8+x^4+x^3+x^2+1, alpha = 2: times alpha, and divided by alpha+1. */
static uint8_t mul_a[256], div_a1[256];

static void init_tables(void)
{
	for (int i = 0; i < 256; i++) {
		uint32_t c = i;
		for (int k = 0; k < 8; k++)
			c = (c >> 1) ^ (c & 1 ? 0xD8018001 : 0);
		edc_table[i] = c;
		mul_a[i] = (i << 1) ^ (i & 0x80 ? 0x1D : 0);
		div_a1[i ^ mul_a[i]] = i;
	}
}

/* EDC: CRC-32 with the polynomial (x^16+x^15+x^2+1)(x^16+x^2+x+1), bits reversed, start 0. */
static uint32_t edc(uint32_t c, const uint8_t *p, size_t n)
{
	while (n--)
		c = (c >> 8) ^ edc_table[(c ^ *p++) & 0xFF];
	return c;
}

static void put_le32(uint8_t *p, uint32_t v)
{
	for (int i = 0; i < 4; i++)
		p[i] = v >> (8 * i);
}

/*
 * Reed-Solomon parity of ECMA-130 annex A over the sector from 0x0C on, each byte of the 16-bit
 * words on its own. Codeword c takes len bytes from (c/2)*first + c%2, step bytes apart, wrapping
 * over words*len bytes. With s0 = sum d[k] and s1 = sum d[k]*alpha^(len+1-k), the two parity bytes
 * x, y satisfy s0+x+y = 0 and s1+alpha*x+y = 0: x = (s0+s1)/(alpha+1), y = s0+x.
 */
static void rs_parity(const uint8_t *s, int words, int len, int first, int step, uint8_t *out)
{
	int span = words * len;

	for (int c = 0; c < words; c++) {
		int i = (c >> 1) * first + (c & 1);
		uint8_t s0 = 0, s1 = 0;
		for (int k = 0; k < len; k++) {
			s0 ^= s[i];
			s1 = mul_a[s1 ^ s[i]];
			if ((i += step) >= span)
				i -= span;
		}
		s1 = mul_a[s1];
		out[c] = div_a1[s0 ^ s1];
		out[c + words] = out[c] ^ s0;
	}
}

static void ecc(uint8_t *s)
{
	rs_parity(s + 0x0C, 86, 24, 2, 86, s + 0x81C);  /* P: 43 columns of 24 words */
	rs_parity(s + 0x0C, 52, 43, 86, 88, s + 0x8C8); /* Q: 26 diagonals of 43 words */
}

/*
 * Completes a 2352-byte sector of the given type whose stored part is in place: the address at
 * 0x0C and data at 0x10 (type 1), or the subheader and data from 0x14 on (types 2 and 3).
 */
static void make_sector(uint8_t *s, int type)
{
	uint8_t addr[4];

	memset(s, 0xFF, 12);
	s[0] = s[11] = 0;
	s[0x0F] = type == 1 ? 1 : 2;
	if (type == 1) {
		put_le32(s + 0x810, edc(0, s, 0x810));
		memset(s + 0x814, 0, 8);
		ecc(s);
		return;
	}
	memcpy(s + 0x10, s + 0x14, 4);
	if (type == 3) {
		put_le32(s + 0x92C, edc(0, s + 0x10, 0x91C));
		return;
	}
	put_le32(s + 0x818, edc(0, s + 0x10, 0x808));
	/* Form 1 ECC is taken with the address as zero. */
	memcpy(addr, s + 0x0C, 4);
	memset(s + 0x0C, 0, 4);
	ecc(s);
	memcpy(s + 0x0C, addr, 4);
}

static int decode(FILE *in, FILE *out)
{
	uint8_t s[2352], t[4];
	uint32_t sum = 0;

	if (fread(t, 1, 4, in) != 4 || memcmp(t, "ECM", 4) != 0)
		return 2;
	for (;;) {
		int c = getc(in), type, bits = 5;
		uint32_t num;

		if (c == EOF)
			return 2;
		type = c & 3;
		num = (c >> 2) & 0x1F;
		while (c & 0x80) {
			if (bits >= 32 || (c = getc(in)) == EOF)
				return 2;
			num |= (uint32_t)(c & 0x7F) << bits;
			bits += 7;
		}
		if (num == 0xFFFFFFFF)
			break;
		for (uint64_t left = (uint64_t)num + 1; left > 0; ) {
			size_t n, skip = 0;
			if (type == 0) {
				n = left < sizeof s ? left : sizeof s;
				if (fread(s, 1, n, in) != n)
					return 2;
				left -= n;
			} else {
				/* Mode 1 stores the address and the data, without the mode byte between them. */
				size_t want = type == 1 ? 0x800 : type == 2 ? 0x804 : 0x918;
				if ((type == 1 && fread(s + 0x0C, 1, 3, in) != 3) ||
				    fread(s + (type == 1 ? 0x10 : 0x14), 1, want, in) != want)
					return 2;
				make_sector(s, type);
				skip = type == 1 ? 0 : 0x10;
				n = 2352 - skip;
				left--;
			}
			sum = edc(sum, s + skip, n);
			if (fwrite(s + skip, 1, n, out) != n)
				return 3;
		}
	}
	if (fread(t, 1, 4, in) != 4)
		return 2;
	return (t[0] | t[1] << 8 | t[2] << 16 | (uint32_t)t[3] << 24) == sum ? 0 : 4;
}

JNIEXPORT jint JNICALL Java_com_multi_emulator_utility_UnEcm_dec(JNIEnv *env, jclass cls, jstring inPathName, jstring outPathName)
{
	const char *inPath = (*env)->GetStringUTFChars(env, inPathName, NULL);
	const char *outPath = (*env)->GetStringUTFChars(env, outPathName, NULL);
	FILE *in = fopen(inPath, "rb"), *out = NULL;
	int r = 1;

	if (!edc_table[1])
		init_tables();
	if (in)
		out = fopen(outPath, "wb");
	if (out) {
		r = decode(in, out);
		if (fclose(out) != 0 && r == 0)
			r = 3;
	}
	if (in)
		fclose(in);
	(*env)->ReleaseStringUTFChars(env, inPathName, inPath);
	(*env)->ReleaseStringUTFChars(env, outPathName, outPath);
	return r;
}
