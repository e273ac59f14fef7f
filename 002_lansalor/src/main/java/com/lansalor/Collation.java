package com.lansalor;

/**
 * Collation tables for locale-dependent sorting.
 */
public class Collation
{
  /**
   * Entry order is sort order: the n-th self-pair gets rank n, starting at 0. Control codes sort
   * first, then whitespace and punctuation, then currency and fractions, and digits come last,
   * just below the letters. Every pair here is a self-pair, so no two codes share a rank.
   */
  private static final int[] PRE_ALPHA =
  {
     0,   0,    // 0x00 NUL
     1,   1,    // 0x01 SOH
     2,   2,    // 0x02 STX
     3,   3,    // 0x03 ETX
     4,   4,    // 0x04 EOT
     5,   5,    // 0x05 ENQ
     6,   6,    // 0x06 ACK
     7,   7,    // 0x07 BEL
     8,   8,    // 0x08 BS
    14,  14,    // 0x0E SO
    15,  15,    // 0x0F SI
    16,  16,    // 0x10 DLE
    17,  17,    // 0x11 DC1
    18,  18,    // 0x12 DC2
    19,  19,    // 0x13 DC3
    20,  20,    // 0x14 DC4
    21,  21,    // 0x15 NAK
    22,  22,    // 0x16 SYN
    23,  23,    // 0x17 ETB
    24,  24,    // 0x18 CAN
    25,  25,    // 0x19 EM
    26,  26,    // 0x1A SUB
    27,  27,    // 0x1B ESC
    28,  28,    // 0x1C FS
    29,  29,    // 0x1D GS
    30,  30,    // 0x1E RS
    31,  31,    // 0x1F US

    127, 127,   // 0x7F DEL
    128, 128,   // 0x80
    129, 129,   // 0x81
    130, 130,   // 0x82
    131, 131,   // 0x83
    132, 132,   // 0x84
    134, 134,   // 0x86
    135, 135,   // 0x87
    136, 136,   // 0x88
    137, 137,   // 0x89
    138, 138,   // 0x8A
    139, 139,   // 0x8B
    140, 140,   // 0x8C
    141, 141,   // 0x8D
    142, 142,   // 0x8E
    143, 143,   // 0x8F
    144, 144,   // 0x90
    145, 145,   // 0x91
    146, 146,   // 0x92
    147, 147,   // 0x93
    148, 148,   // 0x94
    149, 149,   // 0x95
    150, 150,   // 0x96
    151, 151,   // 0x97
    152, 152,   // 0x98
    153, 153,   // 0x99
    154, 154,   // 0x9A
    155, 155,   // 0x9B
    156, 156,   // 0x9C
    157, 157,   // 0x9D
    158, 158,   // 0x9E
    159, 159,   // 0x9F

    173, 173,   // 0xAD
      9,   9,   // 0x09 TAB
     10,  10,   // 0x0A LF
     11,  11,   // 0x0B Vertical tab
     12,  12,   // 0x0C Form feed
     13,  13,   // 0x0D Carriage return
     32,  32,   // 0x20 SPACE
     33,  33,   // 0x21 !
     34,  34,   // 0x22 "
     35,  35,   // 0x23 #
     37,  37,   // 0x25 %
     38,  38,   // 0x26 &
     39,  39,   // 0x27 '
     40,  40,   // 0x28 (
     41,  41,   // 0x29 )
     42,  42,   // 0x2A *
     43,  43,   // 0x2B +
     44,  44,   // 0x2C ,
     45,  45,   // 0x2D -
     46,  46,   // 0x2E .
     47,  47,   // 0x2F /
     58,  58,   // 0x3A :
     59,  59,   // 0x3B ;
     60,  60,   // 0x3C <
     61,  61,   // 0x3D =
     62,  62,   // 0x3E >
     63,  63,   // 0x3F ?
     64,  64,   // 0x40 @

     91,  91,   // 0x5B [
     92,  92,   // 0x5C \
     93,  93,   // 0x5D ]
     94,  94,   // 0x5E ^
     95,  95,   // 0x5F _
     96,  96,   // 0x60 `
    123, 123,   // 0x7B {
    124, 124,   // 0x7C |
    125, 125,   // 0x7D }
    126, 126,   // 0x7E ~
    133, 133,   // 0x85

    160, 160,   // 0xA0 NO-BREAK SPACE (NBSP)
    161, 161,   // 0xA1 INVERTED EXCLAMATION MARK
    166, 166,   // 0xA6 BROKEN BAR
    167, 167,   // 0xA7 SECTION SIGN
    168, 168,   // 0xA8 DIAERESIS
    169, 169,   // 0xA9 COPYRIGHT SIGN
    171, 171,   // 0xAB LEFT-POINTING DOUBLE ANGLE QUOTATION MARK
    172, 172,   // 0xAC NOT SIGN
    174, 174,   // 0xAE REGISTERED SIGN
    175, 175,   // 0xAF MACRON
    176, 176,   // 0xB0 DEGREE SIGN
    177, 177,   // 0xB1 PLUS-MINUS SIGN
    180, 180,   // 0xB4 ACUTE ACCENT
    182, 182,   // 0xB6 PILCROW SIGN
    183, 183,   // 0xB7 MIDDLE DOT
    184, 184,   // 0xB8 CEDILLA
    187, 187,   // 0xBB RIGHT-POINTING DOUBLE ANGLE QUOTATION MARK
    191, 191,   // 0xBF INVERTED QUESTION MARK
    215, 215,   // 0xD7 MULTIPLICATION SIGN
    247, 247,   // 0xF7 DIVISION SIGN

    164, 164,   // 0xA4 CURRENCY SIGN
    162, 162,   // 0xA2 CENT SIGN
     36,  36,   // 0x24 DOLLAR SIGN
    163, 163,   // 0xA3 POUND SIGN
    165, 165,   // 0xA5 YEN SIGN
    185, 185,   // 0xB9 SUPERSCRIPT ONE
    189, 189,   // 0xBD VULGAR FRACTION ONE HALF
    188, 188,   // 0xBC VULGAR FRACTION ONE QUARTER
    178, 178,   // 0xB2 SUPERSCRIPT TWO
    179, 179,   // 0xB3 SUPERSCRIPT THREE
    190, 190,   // 0xBE VULGAR FRACTION THREE QUARTERS
     48,  48,   // 0x30 0
     49,  49,   // 0x31 1
     50,  50,   // 0x32 2
     51,  51,   // 0x33 3
     52,  52,   // 0x34 4
     53,  53,   // 0x35 5
     54,  54,   // 0x36 6
     55,  55,   // 0x37 7
     56,  56,   // 0x38 8
     57,  57    // 0x39 9
  };

  /**
   * First rank given to the alpha list; it must exceed the highest rank assigned from PRE_ALPHA.
   */
  public static final int ALPHA_START = 160;

  /**
   * Each lowercase letter comes first as a self-pair, and its uppercase and accented forms alias
   * it. They all share one rank and compare equal at this level. Letters a to z take ranks 160 to
   * 185. Values must stay below 256 to index the 256-entry table.
   */
  private static final int[] ALPHA_DEFAULT =
  {
    // Default alphabetic ordering
    'a', 'a',      // 0x61 a
    'A', 'a',      // 0x41 A
    'ª', 'a',      // 0xAA ORDINAL INDICATOR
    'á', 'a',      // 0xE1 A WITH ACUTE ACCENT
    'Á', 'a',      // 0xC1 A WITH ACUTE ACCENT
    'à', 'a',      // 0xE0 A WITH GRAVE ACCENT
    'À', 'a',      // 0xC0 A WITH GRAVE ACCENT
    'â', 'a',      // 0xE2 A WITH CIRCUMFLEX ACCENT
    'Â', 'a',      // 0xC2 A WITH CIRCUMFLEX ACCENT
    'å', 'a',      // 0xE5 A WITH RING ABOVE
    'Å', 'a',      // 0xC5 A WITH RING ABOVE
    'ä', 'a',      // 0xE4 A WITH DIAERESIS
    'Ä', 'a',      // 0xC4 A WITH DIAERESIS
    'ã', 'a',      // 0xE3 A WITH TILDE
    'Ã', 'a',      // 0xC3 A WITH TILDE

    'æ', 'a',      // 0xE6 AE
    'Æ', 'a',      // 0xC6 AE
    'b', 'b',      // 0x62 b
    'B', 'b',      // 0x42 B
    'c', 'c',      // 0x63 c
    'C', 'c',      // 0x43 C
    'ç', 'c',      // 0xE7 C WITH CEDILLA
    'Ç', 'c',      // 0xC7 C WITH CEDILLA
    'd', 'd',      // 0x64 d
    'D', 'd',      // 0x44 D
    'ð', 'd',      // 0xF0 ETH
    'Ð', 'd',      // 0xD0 ETH

    'e', 'e',      // 0x65 e
    'E', 'e',      // 0x45 E
    'é', 'e',      // 0xE9 E WITH ACUTE ACCENT
    'É', 'e',      // 0xC9 E WITH ACUTE ACCENT
    'è', 'e',      // 0xE8 E WITH GRAVE ACCENT
    'È', 'e',      // 0xC8 E WITH GRAVE ACCENT
    'ê', 'e',      // 0xEA E WITH CIRCUMFLEX ACCENT
    'Ê', 'e',      // 0xCA E WITH CIRCUMFLEX ACCENT
    'ë', 'e',      // 0xEB E WITH DIAERESIS
    'Ë', 'e',      // 0xCB E WITH DIAERESIS

    'f', 'f',      // 0x66 f
    'F', 'f',      // 0x46 F
    'g', 'g',      // 0x67 g
    'G', 'g',      // 0x47 G
    'h', 'h',      // 0x68 h
    'H', 'h',      // 0x48 H

    'i', 'i',      // 0x69 i
    'I', 'i',      // 0x49 I

    'í', 'i',      // 0xED I WITH ACUTE ACCENT
    'Í', 'i',      // 0xCD I WITH ACUTE ACCENT
    'ì', 'i',      // 0xEC I WITH GRAVE ACCENT
    'Ì', 'i',      // 0xCC I WITH GRAVE ACCENT
    'î', 'i',      // 0xEE I WITH CIRCUMFLEX ACCENT
    'Î', 'i',      // 0xCE I WITH CIRCUMFLEX ACCENT
    'ï', 'i',      // 0xEF I WITH DIAERESIS
    'Ï', 'i',      // 0xCF I WITH DIAERESIS

    'j', 'j',      // 0x6A j
    'J', 'j',      // 0x4A J
    'k', 'k',      // 0x6B k
    'K', 'k',      // 0x4B K
    'l', 'l',      // 0x6C l
    'L', 'l',      // 0x4C L
    'm', 'm',      // 0x6D m
    'M', 'm',      // 0x4D M
    'n', 'n',      // 0x6E n

    'N', 'n',      // 0x4E N
    'ñ', 'n',      // 0xF1 N WITH TILDE
    'Ñ', 'n',      // 0xD1 N WITH TILDE

    'o', 'o',      // 0x6F o
    'O', 'o',      // 0x4F O
    'º', 'o',      // 0xBA MASCULINE ORDINAL INDICATOR
    'ó', 'o',      // 0xF3 O WITH ACUTE ACCENT
    'Ó', 'o',      // 0xD3 O WITH ACUTE ACCENT
    'ò', 'o',      // 0xF2 O WITH GRAVE ACCENT
    'Ò', 'o',      // 0xD2 O WITH GRAVE ACCENT
    'ô', 'o',      // 0xF4 O WITH CIRCUMFLEX ACCENT
    'Ô', 'o',      // 0xD4 O WITH CIRCUMFLEX ACCENT
    'ö', 'o',      // 0xF6 O WITH DIAERESIS
    'Ö', 'o',      // 0xD6 O WITH DIAERESIS
    'õ', 'o',      // 0xF5 O WITH TILDE
    'Õ', 'o',      // 0xD5 O WITH TILDE

    'ø', 'o',      // 0xF8 O WITH ANGLE/STROKE
    'Ø', 'o',      // 0xD8 O WITH ANGLE/STROKE

    'p', 'p',      // 0x70 p
    'P', 'p',      // 0x50 P
    'q', 'q',      // 0x71 q
    'Q', 'q',      // 0x51 Q
    'r', 'r',      // 0x72 r
    'R', 'r',      // 0x52 R
    's', 's',      // 0x73 s
    'S', 's',      // 0x53 S

    'ß', 's',      // 0xDF SHARP S

    't', 't',      // 0x74 t
    'T', 't',      // 0x54 T

    'u', 'u',      // 0x75 u
    'U', 'u',      // 0x55 U
    'ú', 'u',      // 0xFA U WITH ACUTE ACCENT
    'Ú', 'u',      // 0xDA U WITH ACUTE ACCENT
    'ù', 'u',      // 0xF9 U WITH GRAVE ACCENT

    'Ù', 'u',      // 0xD9 U WITH GRAVE ACCENT
    'û', 'u',      // 0xFB U WITH CIRCUMFLEX ACCENT
    'Û', 'u',      // 0xDB U WITH CIRCUMFLEX ACCENT
    'ü', 'u',      // 0xFC U WITH DIAERESIS
    'Ü', 'u',      // 0xDC U WITH DIAERESIS

    'v', 'v',      // 0x76 v
    'V', 'v',      // 0x56 V
    'w', 'w',      // 0x77 w
    'W', 'w',      // 0x57 W
    'x', 'x',      // 0x78 x
    'X', 'x',      // 0x58 X
    'y', 'y',      // 0x79 y
    'Y', 'y',      // 0x59 Y
    'ý', 'y',      // 0xFD Y WITH ACUTE ACCENT
    'Ý', 'y',      // 0xDD Y WITH ACUTE ACCENT
    'ÿ', 'y',      // 0xFF Y WITH DIAERESIS
    'z', 'z',      // 0x7A z
    'Z', 'z'       // 0x5A Z
  };

  /**
   * Same as ALPHA_DEFAULT, except that æ, ø and å no longer alias a and o. They get their own
   * ranks after z: 186, 187 and 188.
   */
  private static final int[] ALPHA_NORWEGIAN =
  {
    // Norwegian and Danish ordering
    'a', 'a',      // 0x61 a
    'A', 'a',      // 0x41 A
    'ª', 'a',      // 0xAA ORDINAL INDICATOR
    'á', 'a',      // 0xE1 A WITH ACUTE ACCENT
    'Á', 'a',      // 0xC1 A WITH ACUTE ACCENT
    'à', 'a',      // 0xE0 A WITH GRAVE ACCENT
    'À', 'a',      // 0xC0 A WITH GRAVE ACCENT
    'â', 'a',      // 0xE2 A WITH CIRCUMFLEX ACCENT
    'Â', 'a',      // 0xC2 A WITH CIRCUMFLEX ACCENT
    'ä', 'a',      // 0xE4 A WITH DIAERESIS
    'Ä', 'a',      // 0xC4 A WITH DIAERESIS
    'ã', 'a',      // 0xE3 A WITH TILDE
    'Ã', 'a',      // 0xC3 A WITH TILDE

    'b', 'b',      // 0x62 b
    'B', 'b',      // 0x42 B
    'c', 'c',      // 0x63 c
    'C', 'c',      // 0x43 C
    'ç', 'c',      // 0xE7 C WITH CEDILLA
    'Ç', 'c',      // 0xC7 C WITH CEDILLA
    'd', 'd',      // 0x64 d
    'D', 'd',      // 0x44 D
    'ð', 'd',      // 0xF0 ETH
    'Ð', 'd',      // 0xD0 ETH

    'e', 'e',      // 0x65 e
    'E', 'e',      // 0x45 E
    'é', 'e',      // 0xE9 E WITH ACUTE ACCENT
    'É', 'e',      // 0xC9 E WITH ACUTE ACCENT
    'è', 'e',      // 0xE8 E WITH GRAVE ACCENT
    'È', 'e',      // 0xC8 E WITH GRAVE ACCENT
    'ê', 'e',      // 0xEA E WITH CIRCUMFLEX ACCENT
    'Ê', 'e',      // 0xCA E WITH CIRCUMFLEX ACCENT
    'ë', 'e',      // 0xEB E WITH DIAERESIS
    'Ë', 'e',      // 0xCB E WITH DIAERESIS

    'f', 'f',      // 0x66 f
    'F', 'f',      // 0x46 F
    'g', 'g',      // 0x67 g
    'G', 'g',      // 0x47 G
    'h', 'h',      // 0x68 h
    'H', 'h',      // 0x48 H

    'i', 'i',      // 0x69 i
    'I', 'i',      // 0x49 I

    'í', 'i',      // 0xED I WITH ACUTE ACCENT
    'Í', 'i',      // 0xCD I WITH ACUTE ACCENT
    'ì', 'i',      // 0xEC I WITH GRAVE ACCENT
    'Ì', 'i',      // 0xCC I WITH GRAVE ACCENT
    'î', 'i',      // 0xEE I WITH CIRCUMFLEX ACCENT
    'Î', 'i',      // 0xCE I WITH CIRCUMFLEX ACCENT
    'ï', 'i',      // 0xEF I WITH DIAERESIS
    'Ï', 'i',      // 0xCF I WITH DIAERESIS

    'j', 'j',      // 0x6A j
    'J', 'j',      // 0x4A J
    'k', 'k',      // 0x6B k
    'K', 'k',      // 0x4B K
    'l', 'l',      // 0x6C l
    'L', 'l',      // 0x4C L
    'm', 'm',      // 0x6D m
    'M', 'm',      // 0x4D M
    'n', 'n',      // 0x6E n

    'N', 'n',      // 0x4E N
    'ñ', 'n',      // 0xF1 N WITH TILDE
    'Ñ', 'n',      // 0xD1 N WITH TILDE

    'o', 'o',      // 0x6F o
    'O', 'o',      // 0x4F O
    'º', 'o',      // 0xBA MASCULINE ORDINAL INDICATOR
    'ó', 'o',      // 0xF3 O WITH ACUTE ACCENT
    'Ó', 'o',      // 0xD3 O WITH ACUTE ACCENT
    'ò', 'o',      // 0xF2 O WITH GRAVE ACCENT
    'Ò', 'o',      // 0xD2 O WITH GRAVE ACCENT
    'ô', 'o',      // 0xF4 O WITH CIRCUMFLEX ACCENT
    'Ô', 'o',      // 0xD4 O WITH CIRCUMFLEX ACCENT
    'ö', 'o',      // 0xF6 O WITH DIAERESIS
    'Ö', 'o',      // 0xD6 O WITH DIAERESIS
    'õ', 'o',      // 0xF5 O WITH TILDE
    'Õ', 'o',      // 0xD5 O WITH TILDE

    'p', 'p',      // 0x70 p
    'P', 'p',      // 0x50 P
    'q', 'q',      // 0x71 q
    'Q', 'q',      // 0x51 Q
    'r', 'r',      // 0x72 r
    'R', 'r',      // 0x52 R
    's', 's',      // 0x73 s
    'S', 's',      // 0x53 S

    'ß', 's',      // 0xDF SHARP S

    't', 't',      // 0x74 t
    'T', 't',      // 0x54 T

    'u', 'u',      // 0x75 u
    'U', 'u',      // 0x55 U
    'ú', 'u',      // 0xFA U WITH ACUTE ACCENT
    'Ú', 'u',      // 0xDA U WITH ACUTE ACCENT
    'ù', 'u',      // 0xF9 U WITH GRAVE ACCENT

    'Ù', 'u',      // 0xD9 U WITH GRAVE ACCENT
    'û', 'u',      // 0xFB U WITH CIRCUMFLEX ACCENT
    'Û', 'u',      // 0xDB U WITH CIRCUMFLEX ACCENT
    'ü', 'u',      // 0xFC U WITH DIAERESIS
    'Ü', 'u',      // 0xDC U WITH DIAERESIS

    'v', 'v',      // 0x76 v
    'V', 'v',      // 0x56 V
    'w', 'w',      // 0x77 w
    'W', 'w',      // 0x57 W
    'x', 'x',      // 0x78 x
    'X', 'x',      // 0x58 X
    'y', 'y',      // 0x79 y
    'Y', 'y',      // 0x59 Y
    'ý', 'y',      // 0xFD Y WITH ACUTE ACCENT
    'Ý', 'y',      // 0xDD Y WITH ACUTE ACCENT
    'ÿ', 'y',      // 0xFF Y WITH DIAERESIS
    'z', 'z',      // 0x7A z
    'Z', 'z',      // 0x5A Z

    'æ', 'æ',      // 0xE6 AE (third-to-last)
    'Æ', 'æ',      // 0xC6 AE (third-to-last)
    'ø', 'ø',      // 0xF8 O WITH ANGLE/STROKE (second-to-last)
    'Ø', 'ø',      // 0xD8 O WITH ANGLE/STROKE (second-to-last)
    'å', 'å',      // 0xE5 A WITH RING ABOVE (last)
    'Å', 'å'       // 0xC5 A WITH RING ABOVE (last)
  };

  /**
   * å, ä and ö get their own ranks after z: 186, 187 and 188. æ shares the rank of ä, and ø shares
   * that of ö, so each must follow its target.
   */
  private static final int[] ALPHA_SWEDISH =
  {
    // Swedish ordering
    'a', 'a',      // 0x61 a
    'A', 'a',      // 0x41 A
    'ª', 'a',      // 0xAA ORDINAL INDICATOR
    'á', 'a',      // 0xE1 A WITH ACUTE ACCENT
    'Á', 'a',      // 0xC1 A WITH ACUTE ACCENT
    'à', 'a',      // 0xE0 A WITH GRAVE ACCENT
    'À', 'a',      // 0xC0 A WITH GRAVE ACCENT
    'â', 'a',      // 0xE2 A WITH CIRCUMFLEX ACCENT
    'Â', 'a',      // 0xC2 A WITH CIRCUMFLEX ACCENT
    'ã', 'a',      // 0xE3 A WITH TILDE
    'Ã', 'a',      // 0xC3 A WITH TILDE

    'b', 'b',      // 0x62 b
    'B', 'b',      // 0x42 B
    'c', 'c',      // 0x63 c
    'C', 'c',      // 0x43 C
    'ç', 'c',      // 0xE7 C WITH CEDILLA
    'Ç', 'c',      // 0xC7 C WITH CEDILLA
    'd', 'd',      // 0x64 d
    'D', 'd',      // 0x44 D
    'ð', 'd',      // 0xF0 ETH
    'Ð', 'd',      // 0xD0 ETH

    'e', 'e',      // 0x65 e
    'E', 'e',      // 0x45 E
    'é', 'e',      // 0xE9 E WITH ACUTE ACCENT
    'É', 'e',      // 0xC9 E WITH ACUTE ACCENT
    'è', 'e',      // 0xE8 E WITH GRAVE ACCENT
    'È', 'e',      // 0xC8 E WITH GRAVE ACCENT
    'ê', 'e',      // 0xEA E WITH CIRCUMFLEX ACCENT
    'Ê', 'e',      // 0xCA E WITH CIRCUMFLEX ACCENT
    'ë', 'e',      // 0xEB E WITH DIAERESIS
    'Ë', 'e',      // 0xCB E WITH DIAERESIS

    'f', 'f',      // 0x66 f
    'F', 'f',      // 0x46 F
    'g', 'g',      // 0x67 g
    'G', 'g',      // 0x47 G
    'h', 'h',      // 0x68 h
    'H', 'h',      // 0x48 H

    'i', 'i',      // 0x69 i
    'I', 'i',      // 0x49 I

    'í', 'i',      // 0xED I WITH ACUTE ACCENT
    'Í', 'i',      // 0xCD I WITH ACUTE ACCENT
    'ì', 'i',      // 0xEC I WITH GRAVE ACCENT
    'Ì', 'i',      // 0xCC I WITH GRAVE ACCENT
    'î', 'i',      // 0xEE I WITH CIRCUMFLEX ACCENT
    'Î', 'i',      // 0xCE I WITH CIRCUMFLEX ACCENT
    'ï', 'i',      // 0xEF I WITH DIAERESIS
    'Ï', 'i',      // 0xCF I WITH DIAERESIS

    'j', 'j',      // 0x6A j
    'J', 'j',      // 0x4A J
    'k', 'k',      // 0x6B k
    'K', 'k',      // 0x4B K
    'l', 'l',      // 0x6C l
    'L', 'l',      // 0x4C L
    'm', 'm',      // 0x6D m
    'M', 'm',      // 0x4D M
    'n', 'n',      // 0x6E n

    'N', 'n',      // 0x4E N
    'ñ', 'n',      // 0xF1 N WITH TILDE
    'Ñ', 'n',      // 0xD1 N WITH TILDE

    'o', 'o',      // 0x6F o
    'O', 'o',      // 0x4F O
    'º', 'o',      // 0xBA MASCULINE ORDINAL INDICATOR
    'ó', 'o',      // 0xF3 O WITH ACUTE ACCENT
    'Ó', 'o',      // 0xD3 O WITH ACUTE ACCENT
    'ò', 'o',      // 0xF2 O WITH GRAVE ACCENT
    'Ò', 'o',      // 0xD2 O WITH GRAVE ACCENT
    'ô', 'o',      // 0xF4 O WITH CIRCUMFLEX ACCENT
    'Ô', 'o',      // 0xD4 O WITH CIRCUMFLEX ACCENT
    'õ', 'o',      // 0xF5 O WITH TILDE
    'Õ', 'o',      // 0xD5 O WITH TILDE

    'p', 'p',      // 0x70 p
    'P', 'p',      // 0x50 P
    'q', 'q',      // 0x71 q
    'Q', 'q',      // 0x51 Q
    'r', 'r',      // 0x72 r
    'R', 'r',      // 0x52 R
    's', 's',      // 0x73 s
    'S', 's',      // 0x53 S

    'ß', 's',      // 0xDF SHARP S

    't', 't',      // 0x74 t
    'T', 't',      // 0x54 T

    'u', 'u',      // 0x75 u
    'U', 'u',      // 0x55 U
    'ú', 'u',      // 0xFA U WITH ACUTE ACCENT
    'Ú', 'u',      // 0xDA U WITH ACUTE ACCENT
    'ù', 'u',      // 0xF9 U WITH GRAVE ACCENT

    'Ù', 'u',      // 0xD9 U WITH GRAVE ACCENT
    'û', 'u',      // 0xFB U WITH CIRCUMFLEX ACCENT
    'Û', 'u',      // 0xDB U WITH CIRCUMFLEX ACCENT
    'ü', 'u',      // 0xFC U WITH DIAERESIS
    'Ü', 'u',      // 0xDC U WITH DIAERESIS

    'v', 'v',      // 0x76 v
    'V', 'v',      // 0x56 V
    'w', 'w',      // 0x77 w
    'W', 'w',      // 0x57 W
    'x', 'x',      // 0x78 x
    'X', 'x',      // 0x58 X
    'y', 'y',      // 0x79 y
    'Y', 'y',      // 0x59 Y
    'ý', 'y',      // 0xFD Y WITH ACUTE ACCENT
    'Ý', 'y',      // 0xDD Y WITH ACUTE ACCENT
    'ÿ', 'y',      // 0xFF Y WITH DIAERESIS
    'z', 'z',      // 0x7A z
    'Z', 'z',      // 0x5A Z

    'å', 'å',      // 0xE5 A WITH RING ABOVE (third-to-last)
    'Å', 'å',      // 0xC5 A WITH RING ABOVE (third-to-last)
    'ä', 'ä',      // 0xE4 A WITH DIAERESIS (second-to-last)
    'Ä', 'ä',      // 0xC4 A WITH DIAERESIS (second-to-last)
    'æ', 'ä',      // 0xE6 AE (second-to-last)
    'Æ', 'ä',      // 0xC6 AE (second-to-last)
    'ö', 'ö',      // 0xF6 O WITH DIAERESIS (last)
    'Ö', 'ö',      // 0xD6 O WITH DIAERESIS (last)
    'ø', 'ö',      // 0xF8 O WITH ANGLE/STROKE (last)
    'Ø', 'ö'       // 0xD8 O WITH ANGLE/STROKE (last)
  };

  /**
   * First rank for POST_ALPHA, so 0xFE gets 208 and 0xB5 gets 209, after every letter in all three
   * alpha lists.
   */
  public static final int POST_ALPHA_START = 208;

  /**
   * 0xDE comes after 0xFE because its target must already hold a rank.
   */
  private static final int[] POST_ALPHA =
  {
    254, 254,  // 0xFE THORN
    222, 254,  // 0xDE THORN
    181, 181   // 0xB5 MICRO SIGN
  };

  /**
   * Letters in the same order as the ranks of ALPHA_DEFAULT. This array is returned directly to
   * callers and is shared between them.
   */
  private static final char[] ALPHA_CHARS_DEFAULT =
  {
    'A',
    'B',
    'C',
    'D',
    'E',
    'F',
    'G',
    'H',
    'I',
    'J',
    'K',
    'L',
    'M',
    'N',
    'O',
    'P',
    'Q',
    'R',
    'S',
    'T',
    'U',
    'V',
    'W',
    'X',
    'Y',
    'Z'
  };

  /**
   * Ends with Æ, Ø, Å, matching the order after z in ALPHA_NORWEGIAN.
   */
  private static final char[] ALPHA_CHARS_NORWEGIAN =
  {
    'A',
    'B',
    'C',
    'D',
    'E',
    'F',
    'G',
    'H',
    'I',
    'J',
    'K',
    'L',
    'M',
    'N',
    'O',
    'P',
    'Q',
    'R',
    'S',
    'T',
    'U',
    'V',
    'W',
    'X',
    'Y',
    'Z',
    'Æ',
    'Ø',
    'Å'
  };

  /**
   * Ends with Å, Ä, Ö, matching ALPHA_SWEDISH. Æ and Ø have no entry of their own because they
   * share ranks with Ä and Ö.
   */
  private static final char[] ALPHA_CHARS_SWEDISH =
  {
    'A',
    'B',
    'C',
    'D',
    'E',
    'F',
    'G',
    'H',
    'I',
    'J',
    'K',
    'L',
    'M',
    'N',
    'O',
    'P',
    'Q',
    'R',
    'S',
    'T',
    'U',
    'V',
    'W',
    'X',
    'Y',
    'Z',
    'Å',
    'Ä',
    'Ö'
  };

  /**
   * Return collation table for locale
   */
  public static int[] getCollationTable(String locale)
  {
    // Only the language part is used, so "nb_NO" and "nb-NO" both select the Norwegian list. Any
    // unlisted or empty language falls back to the default.
    locale = getLang(locale);

    // Alphabetic characters
    int[] alpha;
    // Danish shares the Norwegian ordering, and both two- and three-letter codes are matched. This
    // list must stay in step with the one in getAlphaChars, or the letters returned there will not
    // match the sort order.
    if ("no".equals(locale)
        || "nb".equals(locale)
        || "nn".equals(locale)
        || "nor".equals(locale)
        || "nob".equals(locale)
        || "nno".equals(locale)
        || "da".equals(locale)
        || "dan".equals(locale))
      alpha = ALPHA_NORWEGIAN;
    else
    if ("sv".equals(locale)
        || "swe".equals(locale))
      alpha = ALPHA_SWEDISH;
    else
      alpha = ALPHA_DEFAULT;
    
    // A new table is built on every call, so a caller may change the result without affecting
    // others.
    int[] out = new int[256];
    // Each code from 0 to 255 needs exactly one pair, so the three lists must hold 512 ints
    // between them. Together with the duplicate check in populateTable, this means no slot is left
    // at -1 once all three lists are loaded.
    if (PRE_ALPHA.length + alpha.length + POST_ALPHA.length != out.length * 2)
      throw new RuntimeException("collation list length error");

    // Init to all unassigned
    for (int index = 0; index < out.length; index++)
      out[index] = -1;

    // Populate
    populateTable(out, PRE_ALPHA, 0);
    // Ranks restart at the given start for each list. ALPHA_START must therefore lie above the
    // last rank from PRE_ALPHA, and POST_ALPHA_START above the last rank of any alpha list, or the
    // sections would interleave. populateTable does not check this. The alpha lists give ranks 160
    // to 185 or 160 to 188, leaving a gap below 208.
    populateTable(out, alpha,     Collation.ALPHA_START);
    populateTable(out, POST_ALPHA, Collation.POST_ALPHA_START);

    return out;
  }

  /**
   * Return alpha characters for locale
   */
  public static char[] getAlphaChars(String locale)
  {
    // Unlike getCollationTable, this returns a shared static array rather than a copy, so callers
    // must not modify it.
    locale = getLang(locale);

    if ("no".equals(locale)
        || "nb".equals(locale)
        || "nn".equals(locale)
        || "nor".equals(locale)
        || "nob".equals(locale)
        || "nno".equals(locale)
        || "da".equals(locale)
        || "dan".equals(locale))
      return ALPHA_CHARS_NORWEGIAN;

    if ("sv".equals(locale)
        || "swe".equals(locale))
      return ALPHA_CHARS_SWEDISH;

    return ALPHA_CHARS_DEFAULT;
  }

  /**
    * Return language from locale string
    */
  private static String getLang(String locale)
  {
    // A null locale throws NullPointerException at the first indexOf.
    String lang = locale;

    // The underscore is checked first, and a hyphen is tried only when there is none. "en_US"
    // gives "en", and "sv-SE" gives "sv".
    int index = lang.indexOf('_');
    if (index != -1)
      lang = lang.substring(0, index);
    else
    {
      index = lang.indexOf('-');
      if (index != -1)
        lang = lang.substring(0, index);
    }

    // Lowercasing lets "SV" or "No" match the lowercase codes.
    return lang.toLowerCase();
  }

  /**
   * Populate collation table from partial entries
   */
  private static void populateTable(int[] out, int[] in, int n)
  {
    // Each pair in the list is (code, target). A code equal to its target takes the next free
    // rank. Any other code copies the rank its target already holds, so the target must appear as
    // a self-pair earlier in this list or in a list populated before it. In ALPHA_DEFAULT, for
    // example, 'a' takes rank 160, 'A' then copies 160, and 'b' takes 161.
    int pos = 0;
    int index = n;

    while (pos < in.length)
    {
      // A code listed twice, in this list or an earlier one, fails here instead of overwriting its
      // rank.
      if (out[in[pos]] != -1)
        throw new RuntimeException("duplicate collation list entry: " + in[pos]);

      // in.length must be even, or this reads past the end. Codes must be 0 to 255, or the index
      // into out fails.
      if (in[pos] == in[pos + 1])
        out[in[pos]] = index++;
      else
      {
        // The target must already hold a rank, so an alias pair has to follow its target's
        // self-pair.
        if (out[in[pos + 1]] == -1)
          throw new RuntimeException("incorrect collation alias index: " + in[pos + 1]);

        out[in[pos]] = out[in[pos + 1]];
      }

      pos += 2;
    }
  }
}
