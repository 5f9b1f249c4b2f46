/*
 * Holds pairs of attribute-id arrays and position constants that styling code passes to Android's
 * obtainStyledAttributes lookup. A caller passes one int[] from here as the attribute list and
 * gets back a TypedArray whose slots follow that same order. It then reads one slot with the
 * matching Index constant, so each array and its constants form one contract. Every array keeps
 * its ids in strictly ascending order with no repeats, because the lookup matches ids in ascending
 * order. The class only holds static data and does no work of its own.
 */
package app.ui.resources;

/**
 * Styleable attribute arrays for use with {@code obtainStyledAttributes()}.
 *
 * <p>Each {@code ...AttrIds} array lists attribute ids; each {@code ...AttrIndexN}
 * constant is the position of an attribute within the matching array.
 */
public abstract class StyleableIds {

    /**
     * Nine ids at positions 0 to 8, each named by one of the ViewAttrIndex constants below; for
     * example, ViewAttrIds[ViewAttrIndex3] is 2130969035. The smaller ids sort ahead of the larger
     * ones. A new id has to go into the slot its value sorts into, not onto the end, and every
     * constant after that slot then moves up by one.
     */
    public static final int[] ViewAttrIds = new int[]{16842964, 16843919, 16844096, 2130969035, 2130969064,
            2130969369, 2130969370, 2130969371, 2130969750};
    /**
     * Each Index constant is a compile-time constant, so Java copies its value into the code that
     * reads it. A changed value reaches a caller only after that caller is recompiled, while a
     * change to an array's contents is seen at run time.
     */
    public static final int ViewAttrIndex0 = 0;
    public static final int ViewAttrIndex1 = 1;
    public static final int ViewAttrIndex2 = 2;
    /**
     * Position 3 holds 2130969035, which also sits at position 2 of TextAttrIds, position 1 of
     * CardAttrIds and position 10 of ComponentAttrIds. One id takes a different slot in each
     * array, so this constant fits only ViewAttrIds.
     */
    public static final int ViewAttrIndex3 = 3;
    public static final int ViewAttrIndex4 = 4;
    public static final int ViewAttrIndex5 = 5;
    public static final int ViewAttrIndex6 = 6;
    public static final int ViewAttrIndex7 = 7;
    public static final int ViewAttrIndex8 = 8;

    /**
     * Four ids at positions 0 to 3; this class declares no Index constants for them, but the array
     * still has to stay in ascending order for the lookup to match its ids.
     */
    public static final int[] ButtonAttrIds = new int[]{2130969741, 2130969742, 2130969746, 2130969747};

    /**
     * Three ids at positions 0, 1 and 2. An added id that sorts below 2130969366 would push the
     * current second and third entries to positions 2 and 3, so CheckableAttrIndex1 and
     * CheckableAttrIndex2 would have to move with them.
     */
    public static final int[] CheckableAttrIds = new int[]{2130969365, 2130969366, 2130969367};
    public static final int CheckableAttrIndex0 = 0;
    public static final int CheckableAttrIndex1 = 1;
    public static final int CheckableAttrIndex2 = 2;

    /**
     * Twenty-eight ids, all from the upper range. The run from 2130968662 to 2130968679 leaves out
     * only 2130968668, so position 7 holds 2130968667 and position 8 holds 2130968669.
     */
    public static final int[] ThemeAttrIds = new int[]{2130968640, 2130968652, 2130968662, 2130968663, 2130968664,
            2130968665, 2130968666, 2130968667, 2130968669, 2130968670, 2130968671, 2130968672, 2130968673,
            2130968674, 2130968675, 2130968676, 2130968677, 2130968678, 2130968679, 2130969207, 2130969208,
            2130969289, 2130969464, 2130969468, 2130969550, 2130969552, 2130969997, 2130969998};

    /**
     * Sixteen ids; only the first, 16843065, is from the lower range, and the last five climb past
     * 2130970000 while staying in ascending order.
     */
    public static final int[] LayoutAttrIds = new int[]{16843065, 2130969192, 2130969231, 2130969234, 2130969239,
            2130969478, 2130969694, 2130969696, 2130969950, 2130969953, 2130969970, 2130970007, 2130970013,
            2130970015, 2130970016, 2130970017};

    /**
     * Seventeen ids, with 2130969098 through 2130969104 filling positions 3 to 9 in an unbroken
     * run.
     */
    public static final int[] TextAttrIds = new int[]{2130968619, 2130968660, 2130969035, 2130969098, 2130969099,
            2130969100, 2130969101, 2130969102, 2130969103, 2130969104, 2130969196, 2130969474, 2130969543,
            2130969564, 2130969566, 2130969567, 2130969641};

    /**
     * Five ids; the last two, 2130969670 and 2130969681, also appear as a pair in many other
     * arrays here, each time at whatever position their values sort to.
     */
    public static final int[] ImageAttrIds = new int[]{16843072, 2130968906, 2130969252, 2130969670, 2130969681};

    /**
     * Twenty-five ids at positions 0 to 24. The constants below name every position except 23,
     * which holds 2130969681; the lookup still fills that slot, since it gives one slot to each id
     * in the array.
     */
    public static final int[] ListAttrIds = new int[]{16843039, 16843040, 16843840, 2130968660, 2130968686,
            2130968687, 2130968688, 2130968689, 2130968690, 2130968691, 2130968693, 2130968694, 2130968695,
            2130968696, 2130969168, 2130969402, 2130969403, 2130969404, 2130969564, 2130969566, 2130969567,
            2130969571, 2130969670, 2130969681, 2130969693};
    /**
     * ListAttrIndex3 points at 2130968660, which is position 0 of ChipAttrIds and position 1 of
     * TextAttrIds, so an index only means something against the array it is named after.
     */
    public static final int ListAttrIndex0 = 0;
    public static final int ListAttrIndex1 = 1;
    public static final int ListAttrIndex2 = 2;
    public static final int ListAttrIndex3 = 3;
    public static final int ListAttrIndex4 = 4;
    public static final int ListAttrIndex5 = 5;
    public static final int ListAttrIndex6 = 6;
    public static final int ListAttrIndex7 = 7;
    public static final int ListAttrIndex8 = 8;
    public static final int ListAttrIndex9 = 9;
    public static final int ListAttrIndex10 = 10;
    public static final int ListAttrIndex11 = 11;
    public static final int ListAttrIndex12 = 12;
    public static final int ListAttrIndex13 = 13;
    public static final int ListAttrIndex14 = 14;
    public static final int ListAttrIndex15 = 15;
    public static final int ListAttrIndex16 = 16;
    public static final int ListAttrIndex17 = 17;
    public static final int ListAttrIndex18 = 18;
    public static final int ListAttrIndex19 = 19;
    public static final int ListAttrIndex20 = 20;
    public static final int ListAttrIndex21 = 21;
    public static final int ListAttrIndex22 = 22;
    /**
     * Position 24 is the last slot, holding 2130969693, one less than the array length of 25.
     */
    public static final int ListAttrIndex24 = 24;

    /**
     * Eleven consecutive ids, 2130968754 to 2130968764, one at each position from 0 to 10; only
     * position 0 has a named constant.
     */
    public static final int[] PopupAttrIds = new int[]{2130968754, 2130968755, 2130968756, 2130968757, 2130968758,
            2130968759, 2130968760, 2130968761, 2130968762, 2130968763, 2130968764};
    public static final int PopupAttrIndex0 = 0;

    /**
     * Forty-two ids at positions 0 to 41; the first seven are from the lower range. 16843039 sits
     * at position 4 here but at position 0 in ListAttrIds. The named constants leave out positions
     * 2 and 38.
     */
    public static final int[] CompoundAttrIds = new int[]{16842804, 16842901, 16842904, 16842923, 16843039,
            16843087, 16843237, 2130968774, 2130968775, 2130968779, 2130968780, 2130968783, 2130968784,
            2130968785, 2130968787, 2130968788, 2130968789, 2130968790, 2130968791, 2130968792, 2130968793,
            2130968798, 2130968799, 2130968800, 2130968802, 2130968817, 2130968818, 2130968819, 2130968820,
            2130968821, 2130968822, 2130968823, 2130969052, 2130969193, 2130969211, 2130969216, 2130969643,
            2130969670, 2130969681, 2130969699, 2130969870, 2130969885};
    public static final int CompoundAttrIndex0 = 0;
    public static final int CompoundAttrIndex1 = 1;
    public static final int CompoundAttrIndex3 = 3;
    public static final int CompoundAttrIndex4 = 4;
    public static final int CompoundAttrIndex5 = 5;
    public static final int CompoundAttrIndex6 = 6;
    /**
     * CompoundAttrIndex7 is the first position that holds an upper-range id, 2130968774; positions
     * 0 to 6 hold the seven lower-range ids.
     */
    public static final int CompoundAttrIndex7 = 7;
    public static final int CompoundAttrIndex8 = 8;
    public static final int CompoundAttrIndex9 = 9;
    public static final int CompoundAttrIndex10 = 10;
    public static final int CompoundAttrIndex11 = 11;
    public static final int CompoundAttrIndex12 = 12;
    public static final int CompoundAttrIndex13 = 13;
    public static final int CompoundAttrIndex14 = 14;
    public static final int CompoundAttrIndex15 = 15;
    public static final int CompoundAttrIndex16 = 16;
    public static final int CompoundAttrIndex17 = 17;
    public static final int CompoundAttrIndex18 = 18;
    public static final int CompoundAttrIndex19 = 19;
    public static final int CompoundAttrIndex20 = 20;
    public static final int CompoundAttrIndex21 = 21;
    public static final int CompoundAttrIndex22 = 22;
    public static final int CompoundAttrIndex23 = 23;
    public static final int CompoundAttrIndex24 = 24;
    public static final int CompoundAttrIndex25 = 25;
    public static final int CompoundAttrIndex26 = 26;
    public static final int CompoundAttrIndex27 = 27;
    public static final int CompoundAttrIndex28 = 28;
    public static final int CompoundAttrIndex29 = 29;
    public static final int CompoundAttrIndex30 = 30;
    public static final int CompoundAttrIndex31 = 31;
    public static final int CompoundAttrIndex32 = 32;
    public static final int CompoundAttrIndex33 = 33;
    public static final int CompoundAttrIndex34 = 34;
    public static final int CompoundAttrIndex35 = 35;
    public static final int CompoundAttrIndex36 = 36;
    public static final int CompoundAttrIndex37 = 37;
    /**
     * Position 38 holds 2130969681 and has no constant; 39, 40 and 41 are the last three slots,
     * holding 2130969699, 2130969870 and 2130969885.
     */
    public static final int CompoundAttrIndex39 = 39;
    public static final int CompoundAttrIndex40 = 40;
    public static final int CompoundAttrIndex41 = 41;

    /**
     * Seven ids; 2130968794 to 2130968796 fill positions 1 to 3.
     */
    public static final int[] ScrollAttrIds = new int[]{2130968773, 2130968794, 2130968795, 2130968796, 2130969667,
            2130969711, 2130969712};

    /**
     * Five ids; 2130969238 at position 4 is also the last id of DrawerAttrIds.
     */
    public static final int[] SpinnerAttrIds = new int[]{2130969230, 2130969233, 2130969235, 2130969237,
            2130969238};

    /**
     * Two ids, read through CoordinatorAttrIndex0 and CoordinatorAttrIndex1.
     */
    public static final int[] CoordinatorAttrIds = new int[]{2130968813, 2130968816};
    public static final int CoordinatorAttrIndex0 = 0;
    public static final int CoordinatorAttrIndex1 = 1;

    /**
     * Three ids; 2130969436 at position 1 is also the only id of BarrierAttrIds, where it sits at
     * position 0.
     */
    public static final int[] SwitchAttrIds = new int[]{2130968814, 2130969436, 2130969668};
    public static final int SwitchAttrIndex0 = 0;
    public static final int SwitchAttrIndex1 = 1;
    public static final int SwitchAttrIndex2 = 2;

    /**
     * Thirty-three ids, all from the upper range, with 2130969075 to 2130969085 covering positions
     * 7 to 17 in one unbroken run.
     */
    public static final int[] TabAttrIds = new int[]{2130968829, 2130968830, 2130968831, 2130968832, 2130968833,
            2130968834, 2130968947, 2130969075, 2130969076, 2130969077, 2130969078, 2130969079, 2130969080,
            2130969081, 2130969082, 2130969083, 2130969084, 2130969085, 2130969097, 2130969163, 2130969467,
            2130969656, 2130969658, 2130969751, 2130969762, 2130969764, 2130969920, 2130969922, 2130969923,
            2130969930, 2130969931, 2130969934, 2130969937};

    public static final int[] ToolbarAttrIds = new int[]{2130969303, 2130969304};

    /**
     * Three ids that also appear, in the same order, at positions 3, 18 and 21 of ListAttrIds.
     */
    public static final int[] ChipAttrIds = new int[]{2130968660, 2130969564, 2130969571};

    /**
     * Seven ids; 2130969035 at position 1 is shared with ViewAttrIds, TextAttrIds and others.
     */
    public static final int[] CardAttrIds = new int[]{2130968828, 2130969035, 2130969087, 2130969088, 2130969193,
            2130969699, 2130969703};

    /**
     * Two ids; 2130968684 at position 0 is also the single entry of RatingAttrIds.
     */
    public static final int[] DividerAttrIds = new int[]{2130968684, 2130968685};
    public static final int DividerAttrIndex0 = 0;
    public static final int DividerAttrIndex1 = 1;

    /**
     * Seventeen ids at positions 0 to 16. The constants cover 0 to 12, 15 and 16, so the slots
     * holding 2130969670 and 2130969681 at 13 and 14 carry no name.
     */
    public static final int[] SearchAttrIds = new int[]{16842766, 2130968660, 2130968661, 2130968701, 2130969035,
            2130969052, 2130969105, 2130969106, 2130969193, 2130969209, 2130969466, 2130969618, 2130969643,
            2130969670, 2130969681, 2130969699, 2130969992};
    public static final int SearchAttrIndex0 = 0;
    public static final int SearchAttrIndex1 = 1;
    public static final int SearchAttrIndex2 = 2;
    public static final int SearchAttrIndex3 = 3;
    public static final int SearchAttrIndex4 = 4;
    public static final int SearchAttrIndex5 = 5;
    public static final int SearchAttrIndex6 = 6;
    public static final int SearchAttrIndex7 = 7;
    public static final int SearchAttrIndex8 = 8;
    public static final int SearchAttrIndex9 = 9;
    public static final int SearchAttrIndex10 = 10;
    public static final int SearchAttrIndex11 = 11;
    public static final int SearchAttrIndex12 = 12;
    public static final int SearchAttrIndex15 = 15;
    public static final int SearchAttrIndex16 = 16;

    /**
     * A single id, so RatingAttrIndex0 is the only valid position and the TypedArray built from
     * this array has length 1.
     */
    public static final int[] RatingAttrIds = new int[]{2130968684};
    public static final int RatingAttrIndex0 = 0;

    /**
     * Five ids; positions 1 to 4 hold the same ids as positions 0 to 3 of MenuAttrIds, each one
     * slot later because 2130968660 sorts ahead of them.
     */
    public static final int[] SeekBarAttrIds = new int[]{2130968660, 2130969400, 2130969402, 2130969403,
            2130969404};

    public static final int[] SliderAttrIds = new int[]{2130969204, 2130969374};

    /**
     * Three ids, two from the lower range ahead of one from the upper range, each named by a
     * constant below.
     */
    public static final int[] TextInputAttrIds = new int[]{16843017, 16843264, 2130969165};
    public static final int TextInputAttrIndex0 = 0;
    public static final int TextInputAttrIndex1 = 1;
    public static final int TextInputAttrIndex2 = 2;

    /**
     * Nine ids; the first four are 2130969400 followed by the consecutive 2130969402 to
     * 2130969404.
     */
    public static final int[] MenuAttrIds = new int[]{2130969400, 2130969402, 2130969403, 2130969404, 2130969564,
            2130969566, 2130969567, 2130969569, 2130969571};

    public static final int[] NavigationAttrIds = new int[]{2130969229, 2130969236, 2130969966, 2130969968,
            2130969969};

    /**
     * Five ids; 2130969234 at position 3 is position 3 of LayoutAttrIds as well, and 2130969238 at
     * position 4 is the last id of SpinnerAttrIds.
     */
    public static final int[] DrawerAttrIds = new int[]{2130968914, 2130968915, 2130968930, 2130969234,
            2130969238};

    /**
     * Five ids: four consecutive from 2130968653 to 2130968656, then 2130968660.
     */
    public static final int[] FabAttrIds = new int[]{2130968653, 2130968654, 2130968655, 2130968656, 2130968660};

    /**
     * Six consecutive ids, 2130969405 to 2130969410, at positions 0 to 5.
     */
    public static final int[] SnackbarAttrIds = new int[]{2130969405, 2130969406, 2130969407, 2130969408,
            2130969409, 2130969410};

    /**
     * Seven ids; 2130969706 to 2130969709 take the last four positions, 3 to 6, after two
     * lower-range ids and 2130969027.
     */
    public static final int[] BottomSheetAttrIds = new int[]{16843296, 16843916, 2130969027, 2130969706,
            2130969707, 2130969708, 2130969709};
    public static final int BottomSheetAttrIndex0 = 0;
    public static final int BottomSheetAttrIndex1 = 1;
    public static final int BottomSheetAttrIndex2 = 2;
    public static final int BottomSheetAttrIndex3 = 3;
    public static final int BottomSheetAttrIndex4 = 4;
    public static final int BottomSheetAttrIndex5 = 5;
    public static final int BottomSheetAttrIndex6 = 6;

    /**
     * Twenty-four ids at positions 0 to 23; the constants leave out only position 20, the slot
     * that holds 2130969681.
     */
    public static final int[] ComponentAttrIds = new int[]{16842964, 16843014, 16843191, 16843192, 16843193,
            16843194, 16843237, 2130968660, 2130968661, 2130968957, 2130969035, 2130969210, 2130969212,
            2130969214, 2130969215, 2130969217, 2130969218, 2130969560, 2130969643, 2130969670, 2130969681,
            2130969753, 2130969754, 2130969936};
    public static final int ComponentAttrIndex0 = 0;
    public static final int ComponentAttrIndex1 = 1;
    public static final int ComponentAttrIndex2 = 2;
    public static final int ComponentAttrIndex3 = 3;
    public static final int ComponentAttrIndex4 = 4;
    public static final int ComponentAttrIndex5 = 5;
    public static final int ComponentAttrIndex6 = 6;
    public static final int ComponentAttrIndex7 = 7;
    public static final int ComponentAttrIndex8 = 8;
    public static final int ComponentAttrIndex9 = 9;
    public static final int ComponentAttrIndex10 = 10;
    public static final int ComponentAttrIndex11 = 11;
    public static final int ComponentAttrIndex12 = 12;
    public static final int ComponentAttrIndex13 = 13;
    public static final int ComponentAttrIndex14 = 14;
    public static final int ComponentAttrIndex15 = 15;
    public static final int ComponentAttrIndex16 = 16;
    public static final int ComponentAttrIndex17 = 17;
    public static final int ComponentAttrIndex18 = 18;
    public static final int ComponentAttrIndex19 = 19;
    public static final int ComponentAttrIndex21 = 21;
    public static final int ComponentAttrIndex22 = 22;
    public static final int ComponentAttrIndex23 = 23;

    /**
     * Six ids sharing their values with AppBarAttrIds, except 2130968734 at position 2. In
     * AppBarAttrIds, 2130969670 lands at position 5 rather than 4 because 2130969667 sorts ahead
     * of it.
     */
    public static final int[] ActionBarAttrIds = new int[]{16842766, 16843027, 2130968734, 2130969241, 2130969670,
            2130969681};
    public static final int ActionBarAttrIndex0 = 0;
    public static final int ActionBarAttrIndex1 = 1;
    public static final int ActionBarAttrIndex2 = 2;
    public static final int ActionBarAttrIndex3 = 3;
    public static final int ActionBarAttrIndex4 = 4;
    public static final int ActionBarAttrIndex5 = 5;

    /**
     * Eight ids with named constants only for positions 0, 2, 4 and 7; AppBarAttrIndex4 reads
     * 2130969667 and AppBarAttrIndex7 reads 2130969712.
     */
    public static final int[] AppBarAttrIds = new int[]{16842766, 16843027, 2130968772, 2130969241, 2130969667,
            2130969670, 2130969681, 2130969712};
    public static final int AppBarAttrIndex0 = 0;
    public static final int AppBarAttrIndex2 = 2;
    public static final int AppBarAttrIndex4 = 4;
    public static final int AppBarAttrIndex7 = 7;

    /**
     * Eleven ids; the constants name each position except 0 and 6, and the last three ids,
     * 2130970029 to 2130970031, sit at positions 8 to 10.
     */
    public static final int[] CollapsingAttrIds = new int[]{16843277, 2130968660, 2130968985, 2130968986,
            2130968987, 2130968988, 2130969549, 2130969628, 2130970029, 2130970030, 2130970031};
    public static final int CollapsingAttrIndex1 = 1;
    public static final int CollapsingAttrIndex2 = 2;
    public static final int CollapsingAttrIndex3 = 3;
    public static final int CollapsingAttrIndex4 = 4;
    public static final int CollapsingAttrIndex5 = 5;
    public static final int CollapsingAttrIndex7 = 7;
    public static final int CollapsingAttrIndex8 = 8;
    public static final int CollapsingAttrIndex9 = 9;
    public static final int CollapsingAttrIndex10 = 10;

    /**
     * Ten ids with every position from 0 to 9 named. The first four, 16843191 to 16843194, also
     * fill positions 2 to 5 of ComponentAttrIds.
     */
    public static final int[] ExpandableAttrIds = new int[]{16843191, 16843192, 16843193, 16843194, 2130969249,
            2130969263, 2130969264, 2130969271, 2130969272, 2130969277};
    public static final int ExpandableAttrIndex0 = 0;
    public static final int ExpandableAttrIndex1 = 1;
    public static final int ExpandableAttrIndex2 = 2;
    public static final int ExpandableAttrIndex3 = 3;
    public static final int ExpandableAttrIndex4 = 4;
    public static final int ExpandableAttrIndex5 = 5;
    public static final int ExpandableAttrIndex6 = 6;
    public static final int ExpandableAttrIndex7 = 7;
    public static final int ExpandableAttrIndex8 = 8;
    public static final int ExpandableAttrIndex9 = 9;

    /**
     * Thirteen ids; 2130968776 to 2130968779 fill positions 3 to 6.
     */
    public static final int[] PreferenceAttrIds = new int[]{16843237, 2130968749, 2130968774, 2130968776,
            2130968777, 2130968778, 2130968779, 2130969643, 2130969670, 2130969681, 2130969743, 2130969753,
            2130969754};

    /**
     * Eleven ids. The constants skip position 5, which holds 2130968737, the first id of
     * CalendarAttrIds. The last id, 2130969994, is CalendarAttrIds[1] and the only id of
     * StrokeAttrIds.
     */
    public static final int[] DialogAttrIds = new int[]{16843015, 2130968726, 2130968728, 2130968730, 2130968731,
            2130968737, 2130968765, 2130968781, 2130969053, 2130969060, 2130969994};
    public static final int DialogAttrIndex0 = 0;
    public static final int DialogAttrIndex1 = 1;
    public static final int DialogAttrIndex2 = 2;
    public static final int DialogAttrIndex3 = 3;
    public static final int DialogAttrIndex4 = 4;
    public static final int DialogAttrIndex6 = 6;
    public static final int DialogAttrIndex7 = 7;
    public static final int DialogAttrIndex8 = 8;
    public static final int DialogAttrIndex9 = 9;
    public static final int DialogAttrIndex10 = 10;

    public static final int[] TimePickerAttrIds = new int[]{2130969744, 2130969745};

    /**
     * Five ids with constants for positions 0 to 3; position 4 holds 2130969291. 2130969004 and
     * 2130969005 at positions 1 and 2 sit at positions 5 and 6 in GuidelineAttrIds.
     */
    public static final int[] DatePickerAttrIds = new int[]{2130969002, 2130969004, 2130969005, 2130969007,
            2130969291};
    public static final int DatePickerAttrIndex0 = 0;
    public static final int DatePickerAttrIndex1 = 1;
    public static final int DatePickerAttrIndex2 = 2;
    public static final int DatePickerAttrIndex3 = 3;

    public static final int[] CalendarAttrIds = new int[]{2130968737, 2130969994};
    public static final int CalendarAttrIndex0 = 0;
    public static final int CalendarAttrIndex1 = 1;

    /**
     * Two ids, the same pair that closes ImageAttrIds.
     */
    public static final int[] ClockAttrIds = new int[]{2130969670, 2130969681};
    public static final int ClockAttrIndex0 = 0;
    public static final int ClockAttrIndex1 = 1;

    public static final int[] VideoAttrIds = new int[]{2130968984, 2130969752};
    public static final int VideoAttrIndex0 = 0;
    public static final int VideoAttrIndex1 = 1;

    /**
     * Seven ids in two consecutive runs: 2130969895 to 2130969898, then 2130969955 to 2130969957.
     */
    public static final int[] MediaAttrIds = new int[]{2130969895, 2130969896, 2130969897, 2130969898, 2130969955,
            2130969956, 2130969957};

    /**
     * Five ids, all named; 16844159 and 2130969373 at positions 2 and 4 are also the last two ids
     * of WindowAttrIds, at positions 1 and 2.
     */
    public static final int[] SurfaceAttrIds = new int[]{16843958, 16844144, 16844159, 2130969161, 2130969373};
    public static final int SurfaceAttrIndex0 = 0;
    public static final int SurfaceAttrIndex1 = 1;
    public static final int SurfaceAttrIndex2 = 2;
    public static final int SurfaceAttrIndex3 = 3;
    public static final int SurfaceAttrIndex4 = 4;

    public static final int[] WindowAttrIds = new int[]{16842804, 16844159, 2130969373};
    public static final int WindowAttrIndex0 = 0;
    public static final int WindowAttrIndex1 = 1;
    public static final int WindowAttrIndex2 = 2;

    /**
     * Three ids; 2130968660 at position 0 also appears in many other arrays here.
     */
    public static final int[] FontAttrIds = new int[]{2130968660, 2130968815, 2130969280};

    /**
     * Five ids, each position from 0 to 4 named; 2130969543 at position 2 also appears in
     * TextAttrIds and AnimatorAttrIds.
     */
    public static final int[] StateListAttrIds = new int[]{2130969394, 2130969396, 2130969543, 2130969763,
            2130969921};
    public static final int StateListAttrIndex0 = 0;
    public static final int StateListAttrIndex1 = 1;
    public static final int StateListAttrIndex2 = 2;
    public static final int StateListAttrIndex3 = 3;
    public static final int StateListAttrIndex4 = 4;

    /**
     * Twelve ids; 2130969065 to 2130969069 fill positions 3 to 7.
     */
    public static final int[] MotionAttrIds = new int[]{16843093, 16843097, 16843173, 2130969065, 2130969066,
            2130969067, 2130969068, 2130969069, 2130969072, 2130969086, 2130969401, 2130969670};

    /**
     * Twenty-four ids, all from the upper range; 2130969274 to 2130969277 fill positions 15 to 18.
     */
    public static final int[] TransitionAttrIds = new int[]{2130968614, 2130968660, 2130969035, 2130969205,
            2130969206, 2130969213, 2130969247, 2130969248, 2130969250, 2130969253, 2130969255, 2130969256,
            2130969260, 2130969261, 2130969262, 2130969274, 2130969275, 2130969276, 2130969277, 2130969284,
            2130969285, 2130969288, 2130969471, 2130969473};

    /**
     * Eighteen ids, all from the upper range, with 2130969564, 2130969569 and 2130969571 at
     * positions 11 to 13.
     */
    public static final int[] ConstraintAttrIds = new int[]{2130968827, 2130968939, 2130969064, 2130969071,
            2130969073, 2130969074, 2130969185, 2130969186, 2130969258, 2130969270, 2130969475, 2130969564,
            2130969569, 2130969571, 2130969659, 2130969670, 2130969681, 2130969760};

    /**
     * Thirty-eight ids at positions 0 to 37. The constants start at 1 and skip 30 and 31, so
     * position 0 (16842931) and positions 30 and 31 (2130969670 and 2130969681) have no named
     * index.
     */
    public static final int[] GuidelineAttrIds = new int[]{16842931, 16842964, 16842973, 16843039, 2130968704,
            2130969004, 2130969005, 2130969025, 2130969035, 2130969049, 2130969185, 2130969248, 2130969251,
            2130969254, 2130969255, 2130969256, 2130969257, 2130969262, 2130969263, 2130969264, 2130969265,
            2130969266, 2130969267, 2130969268, 2130969269, 2130969273, 2130969275, 2130969277, 2130969278,
            2130969473, 2130969670, 2130969681, 2130969738, 2130969756, 2130969757, 2130969758, 2130969759,
            2130969945};
    public static final int GuidelineAttrIndex1 = 1;
    public static final int GuidelineAttrIndex2 = 2;
    public static final int GuidelineAttrIndex3 = 3;
    public static final int GuidelineAttrIndex4 = 4;
    public static final int GuidelineAttrIndex5 = 5;
    public static final int GuidelineAttrIndex6 = 6;
    public static final int GuidelineAttrIndex7 = 7;
    public static final int GuidelineAttrIndex8 = 8;
    public static final int GuidelineAttrIndex9 = 9;
    public static final int GuidelineAttrIndex10 = 10;
    public static final int GuidelineAttrIndex11 = 11;
    public static final int GuidelineAttrIndex12 = 12;
    public static final int GuidelineAttrIndex13 = 13;
    public static final int GuidelineAttrIndex14 = 14;
    public static final int GuidelineAttrIndex15 = 15;
    public static final int GuidelineAttrIndex16 = 16;
    public static final int GuidelineAttrIndex17 = 17;
    public static final int GuidelineAttrIndex18 = 18;
    public static final int GuidelineAttrIndex19 = 19;
    public static final int GuidelineAttrIndex20 = 20;
    public static final int GuidelineAttrIndex21 = 21;
    public static final int GuidelineAttrIndex22 = 22;
    public static final int GuidelineAttrIndex23 = 23;
    public static final int GuidelineAttrIndex24 = 24;
    public static final int GuidelineAttrIndex25 = 25;
    public static final int GuidelineAttrIndex26 = 26;
    public static final int GuidelineAttrIndex27 = 27;
    public static final int GuidelineAttrIndex28 = 28;
    public static final int GuidelineAttrIndex29 = 29;
    /**
     * GuidelineAttrIndex32 reads 2130969738, the slot right after the unnamed pair at 30 and 31.
     */
    public static final int GuidelineAttrIndex32 = 32;
    public static final int GuidelineAttrIndex33 = 33;
    public static final int GuidelineAttrIndex34 = 34;
    public static final int GuidelineAttrIndex35 = 35;
    public static final int GuidelineAttrIndex36 = 36;
    public static final int GuidelineAttrIndex37 = 37;

    public static final int[] BarrierAttrIds = new int[]{2130969436};
    public static final int BarrierAttrIndex0 = 0;

    public static final int[] GroupAttrIds = new int[]{2130969479, 2130969996};

    public static final int[] FlowAttrIds = new int[]{2130969242};
    public static final int FlowAttrIndex0 = 0;

    /**
     * A single id, 2130968692, which sorts between positions 9 and 10 of ListAttrIds and is not in
     * that array.
     */
    public static final int[] PlaceholderAttrIds = new int[]{2130968692};
    public static final int PlaceholderAttrIndex0 = 0;

    /**
     * Seventeen ids; 2130969753 and 2130969754 at positions 13 and 14 also appear together in
     * several other arrays.
     */
    public static final int[] AnimatorAttrIds = new int[]{16842804, 16843039, 16843087, 16843088, 2130968660,
            2130968990, 2130968992, 2130969035, 2130969164, 2130969194, 2130969369, 2130969370, 2130969543,
            2130969753, 2130969754, 2130969867, 2130969919};

    /**
     * Twenty-nine ids, seven from the lower range, ending with 2130970005 at position 28.
     */
    public static final int[] KeyframeAttrIds = new int[]{16842804, 16842970, 16843039, 16843087, 16843088,
            16843296, 16843364, 2130968630, 2130968631, 2130968643, 2130968650, 2130968660, 2130968817,
            2130968905, 2130968991, 2130969170, 2130969185, 2130969194, 2130969219, 2130969296, 2130969624,
            2130969625, 2130969660, 2130969661, 2130969662, 2130969761, 2130969771, 2130969993, 2130970005};

    /**
     * Ten ids from 2130968952 to 2130968962 with 2130968957 left out, so ViewportAttrIndex5 reads
     * 2130968958 rather than 2130968957; the id left out is position 9 of ComponentAttrIds.
     */
    public static final int[] ViewportAttrIds = new int[]{2130968952, 2130968953, 2130968954, 2130968955,
            2130968956, 2130968958, 2130968959, 2130968960, 2130968961, 2130968962};
    public static final int ViewportAttrIndex0 = 0;
    public static final int ViewportAttrIndex1 = 1;
    public static final int ViewportAttrIndex2 = 2;
    public static final int ViewportAttrIndex3 = 3;
    public static final int ViewportAttrIndex4 = 4;
    public static final int ViewportAttrIndex5 = 5;
    public static final int ViewportAttrIndex6 = 6;
    public static final int ViewportAttrIndex7 = 7;
    public static final int ViewportAttrIndex8 = 8;
    public static final int ViewportAttrIndex9 = 9;

    public static final int[] GradientAttrIds = new int[]{2130968940, 2130968941, 2130968942, 2130968943,
            2130968944, 2130968945, 2130968946, 2130969670, 2130969681, 2130969753, 2130969754};

    /**
     * Eight ids whose first five match positions 0 to 4 of ListAttrIds. Only positions 2 to 6 are
     * named here, and ShapeAttrIndex5 reads 2130968951, an id ListAttrIds does not hold.
     */
    public static final int[] ShapeAttrIds = new int[]{16843039, 16843040, 16843840, 2130968660, 2130968686,
            2130968951, 2130969670, 2130969681};
    public static final int ShapeAttrIndex2 = 2;
    public static final int ShapeAttrIndex3 = 3;
    public static final int ShapeAttrIndex4 = 4;
    public static final int ShapeAttrIndex5 = 5;
    public static final int ShapeAttrIndex6 = 6;

    /**
     * Forty-one ids; the six lower-range ids come first, so the first upper-range id, 2130968766,
     * is at position 6.
     */
    public static final int[] VectorAttrIds = new int[]{16842766, 16842788, 16842948, 16843078, 16843486,
            16843487, 2130968766, 2130969183, 2130969184, 2130969283, 2130969286, 2130969480, 2130969892,
            2130969893, 2130969894, 2130969899, 2130969900, 2130969901, 2130969905, 2130969906, 2130969907,
            2130969908, 2130969909, 2130969913, 2130969914, 2130969915, 2130969916, 2130969950, 2130969951,
            2130969952, 2130969954, 2130969958, 2130969959, 2130969960, 2130969961, 2130969962, 2130969963,
            2130969964, 2130969965, 2130969967, 2130969969};

    /**
     * Three consecutive ids, 2130969715 to 2130969717.
     */
    public static final int[] PathAttrIds = new int[]{2130969715, 2130969716, 2130969717};

    /**
     * Ten ids with each position from 0 to 9 named; ClipAttrIndex1 reads 2130968612.
     */
    public static final int[] ClipAttrIds = new int[]{16843039, 2130968612, 2130968633, 2130968657, 2130968660,
            2130968661, 2130969035, 2130969462, 2130969670, 2130969681};
    public static final int ClipAttrIndex0 = 0;
    public static final int ClipAttrIndex1 = 1;
    public static final int ClipAttrIndex2 = 2;
    public static final int ClipAttrIndex3 = 3;
    public static final int ClipAttrIndex4 = 4;
    public static final int ClipAttrIndex5 = 5;
    public static final int ClipAttrIndex6 = 6;
    public static final int ClipAttrIndex7 = 7;
    public static final int ClipAttrIndex8 = 8;
    public static final int ClipAttrIndex9 = 9;

    public static final int[] RippleAttrIds = new int[]{2130970018};
    public static final int RippleAttrIndex0 = 0;

    public static final int[] StrokeAttrIds = new int[]{2130969994};

    /**
     * Three lower-range ids; 16843087 at position 2 also appears in CompoundAttrIds,
     * AnimatorAttrIds, KeyframeAttrIds and InsetAttrIds.
     */
    public static final int[] FillAttrIds = new int[]{16842754, 16842994, 16843087};

    /**
     * Twenty-seven ids. An unbroken run from 2130969776 to 2130969797 fills positions 0 to 21,
     * then 2130969799, 2130969800, 2130969802, 2130969803 and 2130969804 fill positions 22 to 26.
     */
    public static final int[] ColorAttrIds = new int[]{2130969776, 2130969777, 2130969778, 2130969779, 2130969780,
            2130969781, 2130969782, 2130969783, 2130969784, 2130969785, 2130969786, 2130969787, 2130969788,
            2130969789, 2130969790, 2130969791, 2130969792, 2130969793, 2130969794, 2130969795, 2130969796,
            2130969797, 2130969799, 2130969800, 2130969802, 2130969803, 2130969804};

    public static final int[] TintAttrIds = new int[]{2130969875};
    public static final int TintAttrIndex0 = 0;

    /**
     * Seventy-five ids at positions 0 to 74, the longest array here. The seven lower-range ids
     * come first, so the first upper-range id, 2130968709, is at position 7. The named constants
     * cover each position except 63 and 64, which hold 2130969670 and 2130969681.
     */
    public static final int[] AccessibilityAttrIds = new int[]{16842766, 16842906, 16843039, 16843071, 16843088,
            16843095, 16843098, 2130968709, 2130968710, 2130968711, 2130968712, 2130968713, 2130968714,
            2130968715, 2130968716, 2130968717, 2130968718, 2130968719, 2130968963, 2130968964, 2130968965,
            2130968966, 2130968967, 2130968968, 2130968971, 2130968972, 2130969041, 2130969042, 2130969043,
            2130969044, 2130969045, 2130969046, 2130969047, 2130969048, 2130969054, 2130969055, 2130969056,
            2130969057, 2130969058, 2130969059, 2130969061, 2130969062, 2130969070, 2130969188, 2130969189,
            2130969190, 2130969191, 2130969197, 2130969198, 2130969199, 2130969200, 2130969201, 2130969575,
            2130969576, 2130969577, 2130969578, 2130969579, 2130969588, 2130969589, 2130969590, 2130969614,
            2130969615, 2130969616, 2130969670, 2130969681, 2130969731, 2130969732, 2130969733, 2130969734,
            2130969735, 2130969736, 2130969737, 2130969768, 2130969769, 2130969770};
    public static final int AccessibilityAttrIndex0 = 0;
    public static final int AccessibilityAttrIndex1 = 1;
    public static final int AccessibilityAttrIndex2 = 2;
    public static final int AccessibilityAttrIndex3 = 3;
    public static final int AccessibilityAttrIndex4 = 4;
    public static final int AccessibilityAttrIndex5 = 5;
    public static final int AccessibilityAttrIndex6 = 6;
    public static final int AccessibilityAttrIndex7 = 7;
    public static final int AccessibilityAttrIndex8 = 8;
    public static final int AccessibilityAttrIndex9 = 9;
    public static final int AccessibilityAttrIndex10 = 10;
    public static final int AccessibilityAttrIndex11 = 11;
    public static final int AccessibilityAttrIndex12 = 12;
    public static final int AccessibilityAttrIndex13 = 13;
    public static final int AccessibilityAttrIndex14 = 14;
    public static final int AccessibilityAttrIndex15 = 15;
    public static final int AccessibilityAttrIndex16 = 16;
    public static final int AccessibilityAttrIndex17 = 17;
    public static final int AccessibilityAttrIndex18 = 18;
    public static final int AccessibilityAttrIndex19 = 19;
    public static final int AccessibilityAttrIndex20 = 20;
    public static final int AccessibilityAttrIndex21 = 21;
    public static final int AccessibilityAttrIndex22 = 22;
    public static final int AccessibilityAttrIndex23 = 23;
    public static final int AccessibilityAttrIndex24 = 24;
    public static final int AccessibilityAttrIndex25 = 25;
    public static final int AccessibilityAttrIndex26 = 26;
    public static final int AccessibilityAttrIndex27 = 27;
    public static final int AccessibilityAttrIndex28 = 28;
    public static final int AccessibilityAttrIndex29 = 29;
    public static final int AccessibilityAttrIndex30 = 30;
    public static final int AccessibilityAttrIndex31 = 31;
    public static final int AccessibilityAttrIndex32 = 32;
    public static final int AccessibilityAttrIndex33 = 33;
    public static final int AccessibilityAttrIndex34 = 34;
    public static final int AccessibilityAttrIndex35 = 35;
    public static final int AccessibilityAttrIndex36 = 36;
    public static final int AccessibilityAttrIndex37 = 37;
    public static final int AccessibilityAttrIndex38 = 38;
    public static final int AccessibilityAttrIndex39 = 39;
    public static final int AccessibilityAttrIndex40 = 40;
    public static final int AccessibilityAttrIndex41 = 41;
    public static final int AccessibilityAttrIndex42 = 42;
    public static final int AccessibilityAttrIndex43 = 43;
    public static final int AccessibilityAttrIndex44 = 44;
    public static final int AccessibilityAttrIndex45 = 45;
    public static final int AccessibilityAttrIndex46 = 46;
    public static final int AccessibilityAttrIndex47 = 47;
    public static final int AccessibilityAttrIndex48 = 48;
    public static final int AccessibilityAttrIndex49 = 49;
    public static final int AccessibilityAttrIndex50 = 50;
    public static final int AccessibilityAttrIndex51 = 51;
    public static final int AccessibilityAttrIndex52 = 52;
    public static final int AccessibilityAttrIndex53 = 53;
    public static final int AccessibilityAttrIndex54 = 54;
    public static final int AccessibilityAttrIndex55 = 55;
    public static final int AccessibilityAttrIndex56 = 56;
    public static final int AccessibilityAttrIndex57 = 57;
    public static final int AccessibilityAttrIndex58 = 58;
    public static final int AccessibilityAttrIndex59 = 59;
    public static final int AccessibilityAttrIndex60 = 60;
    public static final int AccessibilityAttrIndex61 = 61;
    public static final int AccessibilityAttrIndex62 = 62;
    /**
     * AccessibilityAttrIndex65 reads 2130969731, the first of seven consecutive ids that fill
     * positions 65 to 71.
     */
    public static final int AccessibilityAttrIndex65 = 65;
    public static final int AccessibilityAttrIndex66 = 66;
    public static final int AccessibilityAttrIndex67 = 67;
    public static final int AccessibilityAttrIndex68 = 68;
    public static final int AccessibilityAttrIndex69 = 69;
    public static final int AccessibilityAttrIndex70 = 70;
    public static final int AccessibilityAttrIndex71 = 71;
    public static final int AccessibilityAttrIndex72 = 72;
    public static final int AccessibilityAttrIndex73 = 73;
    public static final int AccessibilityAttrIndex74 = 74;

    /**
     * Three ids, all named; 16842804 at position 0 is also the first id of CompoundAttrIds,
     * WindowAttrIds, AnimatorAttrIds, KeyframeAttrIds and InsetAttrIds.
     */
    public static final int[] LocaleAttrIds = new int[]{16842804, 2130969050, 2130969051};
    public static final int LocaleAttrIndex0 = 0;
    public static final int LocaleAttrIndex1 = 1;
    public static final int LocaleAttrIndex2 = 2;

    /**
     * Nine ids, seven from the lower range, followed by 2130968660 and 2130969698 at positions 7
     * and 8.
     */
    public static final int[] InsetAttrIds = new int[]{16842804, 16842904, 16842965, 16842998, 16843071, 16843072,
            16843087, 2130968660, 2130969698};
}
