/*
 * Fixes 183 int ids, each assigned once in the static initializer and never changed afterwards
 * because every field is final. ShopFragment passes three of them to
 * BelsatroSettings.getResourceString: stringX as its default button template, and stringLowerO1
 * and stringLowerR1 as its purchase toasts. Renumbering or swapping those three changes what that
 * screen shows.
 */
package app.resources2;

/**
 * Holder of int ids that callers hand to BelsatroSettings.getResourceString. It is abstract so it
 * cannot be instantiated directly, and it declares only static fields. Each letter has a base
 * field plus suffixed fields, and the pattern is not uniform across groups.
 */
public abstract class StringRes {

    /**
     * Uppercase-letter group: each letter has a base id plus 0 and 1 suffixes, and only A also has
     * a 2 suffix.
     */
    public static final int stringA;
    /**
     * Suffix fields hold their own values and are not fixed offsets from the base. stringA0 is 83
     * above stringA and stringB0 is 83 above stringB, but stringE0 is 85 above stringE.
     */
    public static final int stringA0;
    public static final int stringA1;
    /**
     * stringA2 is the only suffix-2 field in the uppercase group, and its id is greater than every
     * other id in this class.
     */
    public static final int stringA2;
    public static final int stringB;
    public static final int stringB0;
    public static final int stringB1;
    public static final int stringC;
    public static final int stringC0;
    public static final int stringC1;
    public static final int stringD;
    public static final int stringD0;
    public static final int stringD1;
    public static final int stringE;
    public static final int stringE0;
    public static final int stringE1;
    public static final int stringF;
    public static final int stringF0;
    public static final int stringF1;
    public static final int stringG;
    public static final int stringG0;
    public static final int stringG1;
    public static final int stringH;
    public static final int stringH0;
    public static final int stringH1;
    public static final int stringI;
    public static final int stringI0;
    public static final int stringI1;
    public static final int stringJ;
    public static final int stringJ0;
    public static final int stringJ1;
    public static final int stringK;
    public static final int stringK0;
    public static final int stringK1;
    public static final int stringL;
    public static final int stringL0;
    public static final int stringL1;
    public static final int stringM;
    public static final int stringM0;
    public static final int stringM1;
    public static final int stringN;
    public static final int stringN0;
    public static final int stringN1;
    public static final int stringO;
    public static final int stringO0;
    public static final int stringO1;
    public static final int stringP;
    public static final int stringP0;
    public static final int stringP1;
    public static final int stringQ;
    public static final int stringQ0;
    public static final int stringQ1;
    public static final int stringR;
    public static final int stringR0;
    public static final int stringR1;
    public static final int stringS;
    public static final int stringS0;
    public static final int stringS1;
    public static final int stringT;
    public static final int stringT0;
    public static final int stringT1;
    public static final int stringU;
    public static final int stringU0;
    public static final int stringU1;
    public static final int stringV;
    public static final int stringV0;
    public static final int stringV1;
    public static final int stringW;
    public static final int stringW0;
    public static final int stringW1;
    public static final int stringX;
    public static final int stringX0;
    public static final int stringX1;
    public static final int stringY;
    public static final int stringY0;
    public static final int stringY1;
    public static final int stringZ;
    public static final int stringZ0;
    public static final int stringZ1;
    /**
     * Lowercase-letter group: every letter here has a base id plus 0, 1 and 2 suffixes, one suffix
     * more than 25 of the 26 uppercase letters.
     */
    public static final int stringLowerA;
    public static final int stringLowerA0;
    public static final int stringLowerA1;
    public static final int stringLowerA2;
    public static final int stringLowerB;
    public static final int stringLowerB0;
    public static final int stringLowerB1;
    public static final int stringLowerB2;
    public static final int stringLowerC;
    public static final int stringLowerC0;
    public static final int stringLowerC1;
    public static final int stringLowerC2;
    public static final int stringLowerD;
    public static final int stringLowerD0;
    public static final int stringLowerD1;
    public static final int stringLowerD2;
    public static final int stringLowerE;
    public static final int stringLowerE0;
    public static final int stringLowerE1;
    public static final int stringLowerE2;
    public static final int stringLowerF;
    public static final int stringLowerF0;
    public static final int stringLowerF1;
    public static final int stringLowerF2;
    public static final int stringLowerG;
    public static final int stringLowerG0;
    public static final int stringLowerG1;
    public static final int stringLowerG2;
    public static final int stringLowerH;
    public static final int stringLowerH0;
    public static final int stringLowerH1;
    public static final int stringLowerH2;
    public static final int stringLowerI;
    public static final int stringLowerI0;
    public static final int stringLowerI1;
    public static final int stringLowerI2;
    public static final int stringLowerJ;
    public static final int stringLowerJ0;
    public static final int stringLowerJ1;
    public static final int stringLowerJ2;
    public static final int stringLowerK;
    public static final int stringLowerK0;
    public static final int stringLowerK1;
    public static final int stringLowerK2;
    public static final int stringLowerL;
    public static final int stringLowerL0;
    public static final int stringLowerL1;
    public static final int stringLowerL2;
    public static final int stringLowerM;
    public static final int stringLowerM0;
    public static final int stringLowerM1;
    public static final int stringLowerM2;
    public static final int stringLowerN;
    public static final int stringLowerN0;
    public static final int stringLowerN1;
    public static final int stringLowerN2;
    public static final int stringLowerO;
    public static final int stringLowerO0;
    public static final int stringLowerO1;
    public static final int stringLowerO2;
    public static final int stringLowerP;
    public static final int stringLowerP0;
    public static final int stringLowerP1;
    public static final int stringLowerP2;
    public static final int stringLowerQ;
    public static final int stringLowerQ0;
    public static final int stringLowerQ1;
    public static final int stringLowerQ2;
    public static final int stringLowerR;
    public static final int stringLowerR0;
    public static final int stringLowerR1;
    public static final int stringLowerR2;
    public static final int stringLowerS;
    public static final int stringLowerS0;
    public static final int stringLowerS1;
    public static final int stringLowerS2;
    public static final int stringLowerT;
    public static final int stringLowerT0;
    public static final int stringLowerT1;
    public static final int stringLowerT2;
    public static final int stringLowerU;
    public static final int stringLowerU0;
    public static final int stringLowerU1;
    public static final int stringLowerU2;
    public static final int stringLowerV;
    public static final int stringLowerV0;
    public static final int stringLowerV1;
    public static final int stringLowerV2;
    public static final int stringLowerW;
    public static final int stringLowerW0;
    public static final int stringLowerW1;
    public static final int stringLowerW2;
    public static final int stringLowerX;
    public static final int stringLowerX0;
    public static final int stringLowerX1;
    public static final int stringLowerX2;
    public static final int stringLowerY;
    public static final int stringLowerY0;
    public static final int stringLowerY1;
    public static final int stringLowerY2;
    public static final int stringLowerZ;
    public static final int stringLowerZ0;
    public static final int stringLowerZ1;
    /**
     * Last field declared; its value is the largest of the lowercase suffix-2 ids, but stringA2 is
     * still larger.
     */
    public static final int stringLowerZ2;

    /**
     * The fields are final but not initialized with constant expressions, so they are not
     * compile-time constants. Other classes read them at run time, and the first such read runs
     * this block. Java requires every field to be assigned exactly once here, or the class does
     * not compile.
     */
    static
    {
        // Ids in this block are pairwise distinct. Sorted by value, the groups run lowercase base,
        // uppercase base, lowercase 0, uppercase 0, lowercase 1, uppercase 1, lowercase 2, then
        // stringA2, and within each group they rise from A to Z. For example, stringLowerZ
        // (2131951674) is one below stringA (2131951675), and stringZ0 (2131951805) is one below
        // stringLowerA1 (2131951806).
        stringA = 2131951675;
        // Uppercase suffix-0 ids run from 2131951758 (A0) to 2131951805 (Z0). All of them are
        // above every lowercase suffix-0 id, and those top out at 2131951754.
        stringA0 = 2131951758;
        // Uppercase suffix-1 ids run from 2131951857 to 2131951888, directly after the lowercase
        // suffix-1 range that ends at 2131951856.
        stringA1 = 2131951857;
        stringA2 = 2131952247;
        stringB = 2131951676;
        stringB0 = 2131951759;
        stringB1 = 2131951858;
        stringC = 2131951677;
        stringC0 = 2131951760;
        stringC1 = 2131951860;
        stringD = 2131951678;
        stringD0 = 2131951761;
        stringD1 = 2131951862;
        stringE = 2131951679;
        stringE0 = 2131951764;
        stringE1 = 2131951863;
        // Steps between letters are not fixed: stringE is 2131951679 and stringF is 2131951684, a
        // step of five rather than one. Ids must therefore be looked up by name, not derived from
        // a neighbour by adding an offset.
        stringF = 2131951684;
        stringF0 = 2131951765;
        stringF1 = 2131951864;
        stringG = 2131951685;
        stringG0 = 2131951766;
        stringG1 = 2131951865;
        stringH = 2131951687;
        stringH0 = 2131951775;
        stringH1 = 2131951866;
        stringI = 2131951688;
        stringI0 = 2131951776;
        stringI1 = 2131951867;
        stringJ = 2131951689;
        stringJ0 = 2131951777;
        stringJ1 = 2131951868;
        stringK = 2131951690;
        stringK0 = 2131951778;
        stringK1 = 2131951869;
        stringL = 2131951691;
        stringL0 = 2131951780;
        stringL1 = 2131951870;
        stringM = 2131951692;
        stringM0 = 2131951781;
        stringM1 = 2131951871;
        stringN = 2131951693;
        stringN0 = 2131951782;
        stringN1 = 2131951873;
        stringO = 2131951694;
        stringO0 = 2131951784;
        stringO1 = 2131951874;
        stringP = 2131951697;
        stringP0 = 2131951785;
        stringP1 = 2131951875;
        stringQ = 2131951698;
        stringQ0 = 2131951788;
        stringQ1 = 2131951878;
        // Largest step among the uppercase base ids: stringQ is 2131951698 and stringR is
        // 2131951708, ten apart.
        stringR = 2131951708;
        stringR0 = 2131951791;
        stringR1 = 2131951879;
        stringS = 2131951709;
        stringS0 = 2131951792;
        stringS1 = 2131951881;
        stringT = 2131951712;
        stringT0 = 2131951793;
        stringT1 = 2131951882;
        stringU = 2131951713;
        stringU0 = 2131951795;
        stringU1 = 2131951883;
        stringV = 2131951715;
        stringV0 = 2131951799;
        stringV1 = 2131951884;
        stringW = 2131951716;
        stringW0 = 2131951801;
        stringW1 = 2131951885;
        stringX = 2131951718;
        stringX0 = 2131951802;
        stringX1 = 2131951886;
        stringY = 2131951719;
        stringY0 = 2131951803;
        stringY1 = 2131951887;
        // stringZ (2131951720) closes the uppercase base range, which starts at stringA
        // (2131951675).
        stringZ = 2131951720;
        stringZ0 = 2131951805;
        stringZ1 = 2131951888;
        // Lowercase base ids run from 2131951643 to 2131951674, all below the uppercase base ids.
        // The step from stringLowerA to stringLowerB is five, the only step in this run larger
        // than three.
        stringLowerA = 2131951643;
        // Lowercase suffix-0 ids, 2131951722 to 2131951754, sit between stringZ and stringA0.
        stringLowerA0 = 2131951722;
        // Lowercase suffix-1 ids, 2131951806 to 2131951856, sit between stringZ0 and stringA1.
        stringLowerA1 = 2131951806;
        // Lowercase suffix-2 ids begin at 2131951889, one above stringZ1, and keep rising through
        // stringLowerZ2.
        stringLowerA2 = 2131951889;
        stringLowerB = 2131951648;
        stringLowerB0 = 2131951724;
        stringLowerB1 = 2131951807;
        stringLowerB2 = 2131951891;
        stringLowerC = 2131951649;
        stringLowerC0 = 2131951725;
        stringLowerC1 = 2131951808;
        stringLowerC2 = 2131951892;
        stringLowerD = 2131951650;
        stringLowerD0 = 2131951728;
        stringLowerD1 = 2131951813;
        stringLowerD2 = 2131951894;
        stringLowerE = 2131951651;
        stringLowerE0 = 2131951730;
        stringLowerE1 = 2131951814;
        stringLowerE2 = 2131951895;
        stringLowerF = 2131951652;
        stringLowerF0 = 2131951731;
        stringLowerF1 = 2131951815;
        stringLowerF2 = 2131951898;
        stringLowerG = 2131951653;
        stringLowerG0 = 2131951733;
        stringLowerG1 = 2131951816;
        stringLowerG2 = 2131951902;
        stringLowerH = 2131951656;
        stringLowerH0 = 2131951734;
        stringLowerH1 = 2131951820;
        stringLowerH2 = 2131951903;
        stringLowerI = 2131951657;
        stringLowerI0 = 2131951735;
        stringLowerI1 = 2131951821;
        stringLowerI2 = 2131951904;
        stringLowerJ = 2131951658;
        stringLowerJ0 = 2131951736;
        stringLowerJ1 = 2131951824;
        stringLowerJ2 = 2131951907;
        stringLowerK = 2131951659;
        stringLowerK0 = 2131951737;
        stringLowerK1 = 2131951826;
        stringLowerK2 = 2131951909;
        stringLowerL = 2131951660;
        stringLowerL0 = 2131951738;
        stringLowerL1 = 2131951828;
        // The suffix-2 ids jump from here: stringLowerK2 is 2131951909 but stringLowerL2 is
        // 2131952005, a step of 96. stringLowerM2 is a further 97 higher, at 2131952102.
        stringLowerL2 = 2131952005;
        stringLowerM = 2131951661;
        stringLowerM0 = 2131951739;
        stringLowerM1 = 2131951834;
        stringLowerM2 = 2131952102;
        stringLowerN = 2131951662;
        stringLowerN0 = 2131951740;
        stringLowerN1 = 2131951835;
        stringLowerN2 = 2131952103;
        stringLowerO = 2131951663;
        stringLowerO0 = 2131951741;
        stringLowerO1 = 2131951837;
        stringLowerO2 = 2131952104;
        stringLowerP = 2131951664;
        stringLowerP0 = 2131951743;
        stringLowerP1 = 2131951838;
        stringLowerP2 = 2131952105;
        stringLowerQ = 2131951665;
        stringLowerQ0 = 2131951744;
        stringLowerQ1 = 2131951839;
        stringLowerQ2 = 2131952109;
        stringLowerR = 2131951666;
        stringLowerR0 = 2131951745;
        stringLowerR1 = 2131951840;
        stringLowerR2 = 2131952110;
        stringLowerS = 2131951667;
        stringLowerS0 = 2131951746;
        stringLowerS1 = 2131951844;
        stringLowerS2 = 2131952119;
        stringLowerT = 2131951668;
        stringLowerT0 = 2131951747;
        stringLowerT1 = 2131951845;
        stringLowerT2 = 2131952160;
        stringLowerU = 2131951669;
        stringLowerU0 = 2131951749;
        stringLowerU1 = 2131951849;
        stringLowerU2 = 2131952161;
        stringLowerV = 2131951670;
        stringLowerV0 = 2131951750;
        stringLowerV1 = 2131951850;
        stringLowerV2 = 2131952162;
        stringLowerW = 2131951671;
        stringLowerW0 = 2131951751;
        stringLowerW1 = 2131951852;
        stringLowerW2 = 2131952163;
        stringLowerX = 2131951672;
        stringLowerX0 = 2131951752;
        stringLowerX1 = 2131951853;
        stringLowerX2 = 2131952164;
        stringLowerY = 2131951673;
        stringLowerY0 = 2131951753;
        stringLowerY1 = 2131951855;
        // stringLowerY2 (2131952227) is 63 above stringLowerX2 (2131952164).
        stringLowerY2 = 2131952227;
        stringLowerZ = 2131951674;
        stringLowerZ0 = 2131951754;
        stringLowerZ1 = 2131951856;
        // stringLowerZ2 (2131952240) is the last assignment, but stringA2, set near the top of
        // this block, is still seven higher at 2131952247.
        stringLowerZ2 = 2131952240;
    }
}
