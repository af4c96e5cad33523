/*
 * Holds two groups of compile-time constants: plain ints whose values lie between 0 and 56, and
 * public int arrays of hexadecimal identifiers. Nothing in the class computes, reads or writes
 * either group, so each value matters only to whatever code indexes or compares against it. Within
 * every array the entries sit in ascending numeric order. Several arrays repeat the same
 * identifiers, so editing a shared value means finding it in each array that lists it.
 */
package app.ids;

/**
 * A final class with only static members and no declared constructor; Java still supplies a public
 * no-argument one, though an instance would carry no state.
 */
public final class StyleableIds {

    /**
     * Each int below is a constant variable, so javac copies its value into every class that reads
     * it; after changing a number here, recompile those readers or they keep the old one.
     */
    public static final int attrA = 11;
    public static final int attrA0 = 15;
    public static final int attrA2 = 3;
    public static final int attrB = 12;
    /**
     * Values are not unique: attrB1, attrB3, attrC0, attrD1 and attrE0 all equal 0, among others,
     * so a number cannot be mapped back to a single name, and a switch could not use two of them
     * as case labels.
     */
    public static final int attrB1 = 0;
    public static final int attrB2 = 4;
    public static final int attrB3 = 0;
    public static final int attrC = 13;
    public static final int attrC0 = 0;
    public static final int attrC2 = 5;
    public static final int attrC3 = 1;
    public static final int attrD = 14;
    public static final int attrD1 = 0;
    public static final int attrD2 = 6;
    public static final int attrD3 = 2;
    public static final int attrE = 15;
    public static final int attrE0 = 0;
    public static final int attrE1 = 1;
    public static final int attrE2 = 7;
    public static final int attrF = 16;
    public static final int attrF0 = 1;
    public static final int attrF2 = 8;
    public static final int attrG = 17;
    public static final int attrG1 = 0;
    public static final int attrG2 = 9;
    public static final int attrH = 18;
    public static final int attrH0 = 0;
    public static final int attrH1 = 1;
    public static final int attrH2 = 10;
    public static final int attrI = 19;
    public static final int attrI0 = 1;
    public static final int attrI2 = 11;
    public static final int attrJ = 20;
    public static final int attrJ0 = 2;
    public static final int attrJ1 = 0;
    public static final int attrJ2 = 12;
    public static final int attrK = 21;
    public static final int attrK1 = 1;
    public static final int attrK2 = 13;
    public static final int attrL = 22;
    public static final int attrL0 = 0;
    public static final int attrL1 = 2;
    public static final int attrL2 = 14;
    public static final int attrM = 23;
    public static final int attrM0 = 1;
    public static final int attrM2 = 15;
    public static final int attrN = 24;
    public static final int attrN0 = 2;
    public static final int attrN1 = 0;
    public static final int attrN2 = 16;
    public static final int attrO = 25;
    public static final int attrO0 = 3;
    public static final int attrO2 = 17;
    public static final int attrP = 26;
    public static final int attrP0 = 4;
    public static final int attrP1 = 0;
    public static final int attrP2 = 18;
    public static final int attrQ = 27;
    public static final int attrQ0 = 5;
    public static final int attrQ1 = 1;
    public static final int attrQ2 = 19;
    public static final int attrR = 28;
    public static final int attrR0 = 6;
    public static final int attrR1 = 2;
    public static final int attrR2 = 20;
    public static final int attrS = 29;
    public static final int attrS0 = 7;
    public static final int attrS1 = 3;
    public static final int attrS2 = 21;
    public static final int attrT = 30;
    public static final int attrT0 = 8;
    public static final int attrT1 = 4;
    public static final int attrT2 = 22;
    public static final int attrU = 31;
    public static final int attrU0 = 9;
    public static final int attrU1 = 5;
    public static final int attrU2 = 23;
    public static final int attrV = 32;
    public static final int attrV0 = 10;
    public static final int attrV1 = 6;
    public static final int attrV2 = 24;
    public static final int attrW = 33;
    public static final int attrW0 = 11;
    public static final int attrW1 = 7;
    public static final int attrW2 = 25;
    public static final int attrX = 34;
    public static final int attrX0 = 12;
    public static final int attrX1 = 8;
    public static final int attrX2 = 26;
    public static final int attrY = 35;
    public static final int attrY0 = 13;
    public static final int attrY1 = 9;
    public static final int attrY2 = 27;
    /**
     * attrY is 35 and attrZ is 37, so the uppercase unsuffixed run that climbs by one from attrA =
     * 11 is not contiguous at its end; 36 belongs to attrh3 instead.
     */
    public static final int attrZ = 37;
    public static final int attrZ0 = 14;
    public static final int attrZ2 = 28;
    /**
     * From here lowercase names restart low: attrb, attre, attrp, attrj2 and attrx2 are all 0
     * again, so equal values across the uppercase and lowercase groups are common and say nothing
     * about how the names relate.
     */
    public static final int attra0 = 38;
    public static final int attra1 = 15;
    public static final int attra2 = 0;
    public static final int attra3 = 29;
    public static final int attrb = 0;
    public static final int attrb0 = 39;
    public static final int attrb1 = 18;
    public static final int attrb2 = 1;
    public static final int attrb3 = 30;
    public static final int attrc = 1;
    public static final int attrc1 = 19;
    public static final int attrc2 = 2;
    public static final int attrc3 = 31;
    public static final int attrd0 = 0;
    public static final int attrd2 = 3;
    public static final int attrd3 = 32;
    public static final int attre = 0;
    public static final int attre0 = 1;
    public static final int attre1 = 1;
    public static final int attre2 = 4;
    public static final int attre3 = 33;
    public static final int attrf = 1;
    public static final int attrf0 = 2;
    public static final int attrf1 = 2;
    public static final int attrf2 = 5;
    public static final int attrf3 = 34;
    public static final int attrg = 2;
    public static final int attrg0 = 3;
    public static final int attrg1 = 3;
    public static final int attrg2 = 6;
    public static final int attrg3 = 35;
    public static final int attrh = 3;
    public static final int attrh0 = 4;
    public static final int attrh1 = 4;
    public static final int attrh2 = 7;
    public static final int attrh3 = 36;
    public static final int attri = 4;
    public static final int attri0 = 5;
    public static final int attri1 = 5;
    public static final int attri3 = 37;
    public static final int attrj = 5;
    public static final int attrj1 = 6;
    public static final int attrj2 = 0;
    public static final int attrj3 = 38;
    public static final int attrk = 6;
    public static final int attrk0 = 0;
    public static final int attrk1 = 7;
    public static final int attrk2 = 1;
    public static final int attrk3 = 39;
    public static final int attrl = 7;
    public static final int attrl0 = 1;
    public static final int attrl1 = 8;
    public static final int attrl2 = 2;
    public static final int attrl3 = 40;
    public static final int attrm = 8;
    public static final int attrm2 = 3;
    public static final int attrm3 = 41;
    public static final int attrn = 9;
    public static final int attrn0 = 0;
    public static final int attrn1 = 0;
    public static final int attrn2 = 4;
    public static final int attrn3 = 42;
    public static final int attro0 = 1;
    public static final int attro1 = 1;
    public static final int attro2 = 5;
    public static final int attro3 = 43;
    public static final int attrp = 0;
    public static final int attrp0 = 2;
    public static final int attrp1 = 2;
    public static final int attrp2 = 6;
    public static final int attrp3 = 44;
    public static final int attrq = 1;
    public static final int attrq0 = 3;
    public static final int attrq1 = 3;
    public static final int attrq2 = 7;
    public static final int attrq3 = 45;
    public static final int attrr = 2;
    public static final int attrr0 = 4;
    public static final int attrr1 = 4;
    public static final int attrr2 = 8;
    public static final int attrr3 = 46;
    public static final int attrs = 3;
    public static final int attrs0 = 5;
    public static final int attrs1 = 5;
    public static final int attrs2 = 9;
    /**
     * attrs3 is 49 while attrr3 is 46, so the suffix-3 sequence, which rises by one from attra3 =
     * 29, jumps here; 47 and 48 appear nowhere in the class.
     */
    public static final int attrs3 = 49;
    public static final int attrt = 4;
    public static final int attrt0 = 6;
    public static final int attrt1 = 6;
    public static final int attrt2 = 10;
    public static final int attrt3 = 50;
    public static final int attru = 5;
    public static final int attru0 = 7;
    public static final int attru1 = 7;
    public static final int attru2 = 12;
    public static final int attru3 = 51;
    public static final int attrv = 6;
    public static final int attrv0 = 8;
    public static final int attrv1 = 8;
    public static final int attrv2 = 14;
    public static final int attrv3 = 52;
    public static final int attrw = 7;
    public static final int attrw0 = 9;
    public static final int attrw1 = 9;
    public static final int attrw3 = 53;
    public static final int attrx = 8;
    public static final int attrx0 = 10;
    public static final int attrx2 = 0;
    public static final int attrx3 = 54;
    public static final int attry = 9;
    public static final int attry0 = 11;
    public static final int attry1 = 0;
    public static final int attry2 = 1;
    public static final int attry3 = 55;
    public static final int attrz = 10;
    public static final int attrz0 = 14;
    public static final int attrz1 = 1;
    public static final int attrz2 = 2;
    /**
     * attrz3 = 56 is the largest int in the class; of the arrays below, only styleableW2, with 57
     * entries, is long enough for 56 to be a valid position.
     */
    public static final int attrz3 = 56;

    /**
     * Each array is public static final, which fixes the reference but not the elements: any code
     * may assign an element, and every reader then sees the new value.
     */
    public static final int[] styleableA = {
        0x7f0401b2, 0x7f0401b3};
    /**
     * styleableA1 and styleableX1 both contain 0x7f0402d4; in styleableX1 it is the second entry,
     * at position 1, behind 0x7f04006e.
     */
    public static final int[] styleableA1 = {
        0x7f0402d4};
    public static final int[] styleableA3 = {
        0x1010034, 0x7f040104, 0x7f040105};
    /**
     * The single entry here is also the first entry of styleableJ0.
     */
    public static final int[] styleableB0 = {
        0x7f040047};
    /**
     * Six entries at positions 0 to 5, ascending; an entry added between 0x7f04008e and 0x7f04024c
     * would move the last two to positions 5 and 6.
     */
    public static final int[] styleableC0 = {
        0x7f04007b, 0x7f04008c, 0x7f04008d, 0x7f04008e, 0x7f04024c, 0x7f04024d};
    /**
     * These two identifiers also end styleableD and appear in styleableK0, styleableM0, styleableO
     * and styleableW2, so changing one here leaves the copies in those arrays untouched.
     */
    public static final int[] styleableC1 = {
        0x7f040240, 0x7f040243};
    /**
     * Eleven entries at positions 0 to 10; 0x1010440 sorts first because it is numerically smaller
     * than every 0x7f04 entry.
     */
    public static final int[] styleableD = {
        0x1010440, 0x7f04003f, 0x7f040049, 0x7f04004a, 0x7f04004b, 0x7f04004c, 0x7f04004e, 0x7f04004f,
        0x7f040050, 0x7f040240, 0x7f040243};
    public static final int[] styleableD0 = {
        0x7f04016b, 0x7f0401b7};
    public static final int[] styleableD1 = {
        0x101020d, 0x7f0400de, 0x7f0400df, 0x7f0400e0, 0x7f0400e1, 0x7f04022f, 0x7f0402e2, 0x7f0402e3,
        0x7f0402e4};
    /**
     * styleableI1 holds these same two identifiers with 0x1010034 in front, so each sits one
     * position later there: 0x7f0401b6 is at 1 here and at 2 in styleableI1.
     */
    public static final int[] styleableF1 = {
        0x101057f, 0x7f0401b6};
    public static final int[] styleableG0 = {
        0x1010109, 0x1010200, 0x7f040132};
    public static final int[] styleableI1 = {
        0x1010034, 0x101057f, 0x7f0401b6};
    /**
     * Sixteen entries at positions 0 to 15: the twelve with the smaller 0x101 prefix take
     * positions 0 to 11, then the four 0x7f04 entries take 12 to 15.
     */
    public static final int[] styleableI2 = {
        0x1010095, 0x1010096, 0x1010097, 0x1010098, 0x101009a, 0x101009b, 0x1010161, 0x1010162,
        0x1010163, 0x1010164, 0x10103ac, 0x1010585, 0x7f040128, 0x7f040130, 0x7f040291, 0x7f0402ac};
    public static final int[] styleableJ0 = {
        0x7f040047, 0x7f040048};
    /**
     * Twenty entries; the first four, 0x10101b7 to 0x10101ba, are also the first four of
     * styleableM1, so positions 0 to 3 hold the same identifiers in both arrays.
     */
    public static final int[] styleableK0 = {
        0x10101b7, 0x10101b8, 0x10101b9, 0x10101ba, 0x10101e5, 0x7f04003f, 0x7f040040, 0x7f0400d1,
        0x7f0400fa, 0x7f040147, 0x7f040149, 0x7f04014a, 0x7f04014b, 0x7f04014d, 0x7f04014e, 0x7f040235,
        0x7f040240, 0x7f040243, 0x7f040267, 0x7f040268};
    /**
     * Sixteen entries; 0x7f04003f and 0x7f040040 open this array, but in styleableK0 they follow
     * five 0x101 entries, so they sit at positions 0 and 1 here and at 5 and 6 there.
     */
    public static final int[] styleableM0 = {
        0x7f04003f, 0x7f040040, 0x7f040051, 0x7f0400fa, 0x7f040106, 0x7f04011d, 0x7f04011e, 0x7f04013c,
        0x7f040146, 0x7f0401e0, 0x7f040229, 0x7f040235, 0x7f040240, 0x7f040243, 0x7f040247, 0x7f0402d3};
    public static final int[] styleableM1 = {
        0x10101b7, 0x10101b8, 0x10101b9, 0x10101ba, 0x7f04015b, 0x7f040164, 0x7f040165, 0x7f04016c,
        0x7f04016d, 0x7f040171};
    /**
     * One entry, so 0 is its only valid position.
     */
    public static final int[] styleableM1b = {
        0x7f04004d};
    /**
     * Forty entries at positions 0 to 39: six 0x101 entries first, then thirty-four 0x7f04
     * entries, ending with 0x7f0402ad at 39.
     */
    public static final int[] styleableO = {
        0x1010034, 0x1010098, 0x10100ab, 0x101011f, 0x101014f, 0x10101e5, 0x7f04007c, 0x7f04007d,
        0x7f04007f, 0x7f040081, 0x7f040082, 0x7f040083, 0x7f040085, 0x7f040086, 0x7f040087, 0x7f040088,
        0x7f040089, 0x7f04008a, 0x7f04008b, 0x7f040090, 0x7f040091, 0x7f040092, 0x7f040094, 0x7f040096,
        0x7f040097, 0x7f040098, 0x7f040099, 0x7f04009a, 0x7f04009b, 0x7f04009c, 0x7f040106, 0x7f04013c,
        0x7f040148, 0x7f04014c, 0x7f040235, 0x7f040240, 0x7f040243, 0x7f040247, 0x7f0402aa, 0x7f0402ad};
    /**
     * Ten entries running from 0x7f0400cc to 0x7f0400d6 with 0x7f0400d1 not among them, so
     * position 5 holds 0x7f0400d2.
     */
    public static final int[] styleableO1 = {
        0x7f0400cc, 0x7f0400cd, 0x7f0400ce, 0x7f0400cf, 0x7f0400d0, 0x7f0400d2, 0x7f0400d3, 0x7f0400d4,
        0x7f0400d5, 0x7f0400d6};
    /**
     * The longest array, 57 entries at positions 0 to 56: 0x101009a and 0x1010150 take 0 and 1,
     * then fifty-five 0x7f04 entries follow; 0x7f040240 and 0x7f040243 sit at positions 47 and 48.
     */
    public static final int[] styleableW2 = {
        0x101009a, 0x1010150, 0x7f040057, 0x7f040058, 0x7f040059, 0x7f04005a, 0x7f04005b, 0x7f04005c,
        0x7f04005d, 0x7f04005e, 0x7f04005f, 0x7f040060, 0x7f040061, 0x7f0400d7, 0x7f0400d8, 0x7f0400d9,
        0x7f0400da, 0x7f0400db, 0x7f0400dc, 0x7f0400fe, 0x7f0400ff, 0x7f040100, 0x7f040101, 0x7f040102,
        0x7f040103, 0x7f040107, 0x7f040108, 0x7f040109, 0x7f04010a, 0x7f04010b, 0x7f04010c, 0x7f040138,
        0x7f040139, 0x7f04013a, 0x7f04013b, 0x7f04013f, 0x7f040140, 0x7f040141, 0x7f040142, 0x7f04021d,
        0x7f04021e, 0x7f04021f, 0x7f040220, 0x7f040221, 0x7f040225, 0x7f040226, 0x7f040227, 0x7f040240,
        0x7f040243, 0x7f040259, 0x7f04025a, 0x7f04025b, 0x7f04025c, 0x7f04025d, 0x7f04026f, 0x7f040270,
        0x7f040271};
    public static final int[] styleableX1 = {
        0x7f04006e, 0x7f0402d4};
    /**
     * Eight entries at positions 0 to 7; 0x101011f at position 0 also appears in styleableO, where
     * it is at position 3.
     */
    public static final int[] styleableZ1 = {
        0x101011f, 0x7f040020, 0x7f04002c, 0x7f04003c, 0x7f04003f, 0x7f040040, 0x7f0400fa, 0x7f0401dd};

}
