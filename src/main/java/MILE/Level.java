package MILE;

/** The data tables of the games. */
final class Level {
    // sqrtTable[i] = floor(16 * sqrt(i)), read by GameFlow's integer square root
    static final int[] sqrtTable = {
            0, 16, 22, 27, 32, 35, 39, 42, 45, 48, 50, 53, 55, 57, 59, 61, 64, 65, 67, 69, 71, 73, 75, 76, 78, 80,
            81, 83, 84, 86, 87, 89, 90, 91, 93, 94, 96, 97, 98, 99, 101, 102, 103, 104, 106, 107, 108, 109, 110,
            112, 113, 114, 115, 116, 117, 118, 119, 120, 121, 122, 123, 124, 125, 126, 128, 128, 129, 130, 131, 132,
            133, 134, 135, 136, 137, 138, 139, 140, 141, 142, 143, 144, 144, 145, 146, 147, 148, 149, 150, 150, 151,
            152, 153, 154, 155, 155, 156, 157, 158, 159, 160, 160, 161, 162, 163, 163, 164, 165, 166, 167, 167, 168,
            169, 170, 170, 171, 172, 173, 173, 174, 175, 176, 176, 177, 178, 178, 179, 180, 181, 181, 182, 183, 183,
            184, 185, 185, 186, 187, 187, 188, 189, 189, 190, 191, 192, 192, 193, 193, 194, 195, 195, 196, 197, 197,
            198, 199, 199, 200, 201, 201, 202, 203, 203, 204, 204, 205, 206, 206, 207, 208, 208, 209, 209, 210, 211,
            211, 212, 212, 213, 214, 214, 215, 215, 216, 217, 217, 218, 218, 219, 219, 220, 221, 221, 222, 222, 223,
            224, 224, 225, 225, 226, 226, 227, 227, 228, 229, 229, 230, 230, 231, 231, 232, 232, 233, 234, 234, 235,
            235, 236, 236, 237, 237, 238, 238, 239, 240, 240, 241, 241, 242, 242, 243, 243, 244, 244, 245, 245, 246,
            246, 247, 247, 248, 248, 249, 249, 250, 250, 251, 251, 252, 252, 253, 253, 254, 254, 255};

    // 0 menu music, 1 hit, 2 pair matched, 3 mismatch, 4 bonus, 5 bird, 6 balloon pops, 7 helicopter
    static final String[] trackNames = {"/music.wav", "/hit.wav", "/match.wav", "/miss.wav", "/bonus.wav",
            "/bird.wav", "/pop.wav", "/heli.wav"};

    // player frames of the lane game: hop up, hop down, left, right, hop up and down at water,
    // drowning, stunned
    static final byte[][] playerAnimations = {{3, 0, 1, 2}, {3, 5, 6, 7}, {12, 12, 12, 12}, {10, 10, 10, 10},
            {3, 0, 1, 2}, {3, 5, 6, 7}, {9, 9, 13, 13, 8}, {8, 4, 11, 4, 11, 4, 11, 8}};

    // the thief running off at the end of the lane game; every non-zero frame moves him up
    static final byte[] thiefRunFrames = {2, 2, 2, 2, 2, 2, 1, 6, 5, 6, 1, 6, 5, 6};

    // lane tiles of each level, row 0 at the top; 7 is water
    static final short[][] normalStageMap = {{0, 0, 0, 0, 0, 0}, {0, 1, 0, 1, 0, 0}, {0, 1, 1, 0, 1, 0},
            {0, 7, 0, 1, 1, 0}, {0, 1, 7, 0, 1, 0}, {0, 7, 7, 0, 1, 0}, {0, 1, 1, 1, 1, 0}, {0, 7, 0, 7, 1, 0},
            {0, 1, 7, 7, 1, 0}, {0, 7, 1, 7, 1, 0}, {0, 1, 7, 0, 1, 0}};
    static final short[][] bonusStageMap = normalStageMap;

    // player draw offsets of the strike game, one {x, y} for each frame
    static final short[][] frameOffsets = {{0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}};

    // the magnifier's lens lines {x1, y1, x2, y2} on the board, a 32 px grid that repeats every 192 px
    static final short[][] magnifierLines = {{-32, -52, -32, 140}, {0, -52, 0, 140}, {32, -52, 32, 140},
            {64, -52, 64, 140}, {96, -52, 96, 140}, {128, -52, 128, 140}, {-48, -36, 144, -36}, {-48, -4, 144, -4},
            {-48, 28, 144, 28}, {-48, 60, 144, 60}, {-48, 92, 144, 92}, {-48, 124, 144, 124}};

    // magnifier game: the kind of pair i, pairs of each story stage, pairs and bonuses of each
    // practice round
    static final byte[] pieceTypes = {0, 2, 3, 4, 5, 6};
    static final byte[] stageSizes = {2, 2, 3, 3, 4, 5};
    static final byte[] roundSizes = {2, 3, 4, 5, 6, 6};
    static final byte[] roundBonusSizes = {1, 1, 1, 2, 2, 3};
    static final byte[][] stagePieceCounts = {{2, 2, 2, 2}, {2, 2, 2, 2}, {2, 2, 2, 2}, {2, 2, 2, 2}, {2, 2, 2, 2},
            {2, 2, 2, 2}};
    static final byte[][] stageExcludedValues = {{0, 2, 3, 4}, {0, 2, 3, 4}, {0, 2, 3, 4}, {0, 2, 3, 4}, {0, 2, 3, 4},
            {0, 2, 3, 4}};

    // lamp game: each round's {losing cells, cells of kind 0, cells of kind 3}, and where each
    // difficulty starts and stops
    static final short[][] roundCells = {{0, 1, 1}, {1, 1, 1}, {1, 2, 1}, {1, 2, 2}, {2, 2, 2}, {2, 3, 2},
            {3, 2, 2}, {3, 3, 2}, {3, 3, 2}, {4, 2, 2}, {4, 3, 1}, {4, 2, 2}, {5, 2, 1}, {4, 2, 2}, {5, 2, 1},
            {5, 2, 1}};
    static final int[] startLevels = {0, 2, 4, 6};
    static final int[] endMargins = {6, 4, 2, 0};

    // ground tiles of the balloon-car game; 20 to 22 are tiles 0 to 2 mirrored
    static final byte[] groundTiles = {3, 3, 3, 1, 3, 3, 2, 22, 3, 3, 0, 20, 3, 21, 3, 3};
}
