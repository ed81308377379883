/*
 * Drives the map sprites of a game screen as small state machines held in parallel per-sprite
 * arrays, plus two helpers for GameBase.party members. updateSprites is the per-frame tick: it
 * moves each sprite through idle (100/110), random-step (200) and forced-step (300/310) states,
 * and then advances its animation frame at a rate set per sprite. pickDirection and stepSprite
 * choose and validate the next cell. executeAction runs one scripted step for one sprite over
 * several calls, driven by layoutType, and relies on updateSprites to finish the movement.
 * checkSpriteState, wakeSprite and releaseSprite change sprite state from outside the tick.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen2 extends GameBase {
    private Overlay battle;
    private BattleScene menu;
    /**
     * One value per party member, written by updatePartyStates.
     */
    private int[] levels = new int[4];
    private static short[][] layerData;

    // --- Mapa / tiles ---
    private int cellOffsetX;
    /**
     * cursor and height are the map size in cells, used as the wrap and bounds limits for sprite
     * targets.
     */
    private int cursor, height;
    private byte[] tiles = new byte[65536];
    /**
     * Indexed by a sprite's spriteSpeed entry; checkSpriteState treats a null or empty entry as no
     * message.
     */
    private byte[][] messageBytes;
    /**
     * Player cell as [0] = x and [1] = y; checkSpriteState compares sprite targets against it.
     */
    private int[] playerPos;

    private static Sprite display;

    private static Sprite effectSprite, iconB;

    // --- Efeitos / menus ---
    private int animFrame;
    private int anchorX = 37;
    private int anchorY = 53;
    private int anchorStep;
    private Sprite anim;
    private int counter, handleTurn, solo;
    private long lastTimeMillis;
    private int boxX, boxY, boxW, boxH;

    private boolean dirty2 = false;
    private int originX = 0;
    private int lastNum = 0;

    private int blockStartY, barHeight;
    private boolean re = false, needsRefresh = false;
    private int mode, tipoSub = 4;
    private int effectTick, effectPhase;
    private static short[][] rooms;
    private boolean dirty3 = false;
    
    private int panX = 0, panY = 0;
    private int lastDrawFlip;
    
    private byte[] attributes;
    private boolean dirty4;
    private int animTick; // Quantidade de sprites do mapa
    /**
     * spriteIndex holds the id that wakeSprite and releaseSprite search for. activeFlags holds
     * each sprite's state: 0 inactive, 100 and 110 idle, 200 random step, 300 and 310 forced step.
     */
    private int[] spriteIndex, activeFlags;

    /**
     * Per-sprite arrays, all indexed 0..animTick-1: effectOffsetsX/Y is the committed cell and
     * spriteAnchorX is the facing code set by updateFacing.
     */
    private int[] effectOffsetsX, effectOffsetsY, prevX, prevY, spriteAnchorX, spriteAnchorY;
    /**
     * More per-sprite arrays: spriteLinks/spriteGroups is the step vector and altSpriteX/Y the
     * target cell. defenseValues/entityPrevY is the start cell and tileTypes the index into
     * GameBase.types. entityHealth is the animation rate, entityMoveY its tick counter and
     * attackValues the frame. entityCounter is a countdown, spriteSpeed an index into messageBytes
     * and itemPrices the type-27 bonus.
     */
    private int[] spriteSpeed, tileTypes, itemPrices, entityHealth, entityMoveX, entityMoveY, attackValues, defenseValues, entityPrevY, altSpriteX, altSpriteY, spriteLinks, spriteGroups, entityCounter;
    private boolean[] flagsA;
    /**
     * Step progress per sprite: cellCounts runs up from 0 and the step commits once it exceeds 15,
     * cellLinks is the per-tick increment, and cellPriorities is the speed of random steps, where
     * 0 means the sprite does not wander.
     */
    private int[] cellCounts, cellPriorities, cellLinks;
    private long[] cellStamps; // Guarda o timestamp (System.currentTimeMillis)
    /**
     * Cursor for the type-27 bonus search in updateSprites; it persists between frames and 4
     * restarts the cycle.
     */
    private int maxSlots = 4;
    
    /**
     * Hold the actor's own cellPriorities and entityHealth while executeAction overrides them.
     */
    private int offsetX, offsetY;
    
    private static byte[] tileKindsA;
    private static byte[] palette;
    private static byte[] byteTable;
    private static short[] tileCostsA, tileCostsB;
    private static short[][] groups = { {100, 107}, {96, 110, 111, 112}, {136, 141}, {198, 201, 202}, {200, 196}, {203, 207, 210} };

    private int[] blockX, blockY;
    private byte[] eventFlags;
    private int pending;
    private static int cachedPhase, animTick2;
    private static int levelSeedB, defaultTerrain, fixedTerrain;
    private static int cachedKey, cachedSeedA, cachedSeedB;
    private static byte[] defaultTiles;

    // --- Campos de estado de jogo ---
private Sprite currentSprite;
private boolean paused;
private int animCounter;
private int doorTimer;
private int actionState;
private int actionStep;
private int phaseTimer;
private int actionId;
private int actionArg;
private int cameraX;
private int cameraY;
private int targetX;
private int targetY;
private int hintCount;
private int wipeHeight;
private int fadeLevel;
private int currentMode;
private int layoutType; // passo da ação de script em executeAction
private boolean canScroll;
private boolean canSelect;
/**
 * Sprite index and direction code read from the script by executeAction case 0.
 */
private int actorIndex;
private int actionDir;
private boolean active;
private boolean pendingAction;
private boolean firstFrame;
private boolean keepCursor;
private boolean finishPending;
/**
 * Set by checkSpriteState kind 1 to the chosen sprite; starts at -1.
 */
private int lastSelected = -1;
private int lastStage = 0;
private int cursorSkin;
private boolean autoMoveFlag;
private boolean flagA;
private boolean autoPathActive;
private boolean pathEnabled;
private int encounterRoll = -4;
private int stackTop = -1;
private int[] valueStack = new int[100];
private int pauseCounter = 0;
private int pauseLimit = 0;
private int holdTicks;
private int holdLimit;
/**
 * Speed of forced steps (states 300 and 310), also used by the thresholds in checkSpriteState.
 */
private int stepSize = 4;
private int stepPhase = 0;
private static boolean initialized;
private int textIndex;
private int textSpeed = 5;
private String message;
private int messageLength;
private String[][] messageLines;
private int lineIndex;
private int pageIndex;
private int textX;
private int textY;
private int textWidth;
private int textHeight;
private int scrollOffset;
private int scrollMax;
private int choiceIndex;
private boolean choiceActive;
private int choiceCount;
private int menuX;
private int menuY;
private int menuIndex = 0;
private Sprite menuSprite;
private int menuTimer;
private int menuState;
private int[] menuValues;
/**
 * Screen positions whose y values are offsets from half the canvas height.
 */
private int[][] buttonPositions = {{220, BitMask.canvasHeight / 2 - 100 + 66}, {290, BitMask.canvasHeight / 2 - 100},
        {290, BitMask.canvasHeight / 2 - 100 + 66}, {290, BitMask.canvasHeight / 2 - 100 + 133}};
private int buttonIndex = 0;
public static boolean menuOpen;
private byte[] sequence = {5, 9, 6, 1, 9, 7, 5, 1, 9, 6, 5, 1, 7, 8, 6, 4};
private int sequencePos;
private int sequenceTimer;
private static int savedSlot;
public static int selectedSlot;
private static byte[] slotBytes = new byte[3];
private byte[] scriptData;
private int scriptLength;
private byte[][] scriptBlocks;
private int scriptIndex = -1;
private static Image[] tileImages = new Image[2];
private static Asset primaryAsset;
private static Asset secondaryAsset;
private static Asset tertiaryAsset;
private static int[] speedSteps = {2, 4, 8, 12, 16};
private int fadeStep = 0;
private int fadeColor = 0;
private int fadeTimer = 0;
private int fadeSpeed = 4;
private int scaleX = 1;
private int scaleY = 1;
private int viewX;
private int viewY;
private int viewW;
private int viewH;
private int viewDx;
private int viewDy;
private byte direction;
private int dialogX;
private int dialogY;
private int dialogW;
private int dialogH;
private int dialogTimer;
private int dialogState;
private int dialogLine;
private int dialogPage;
private int dialogCount;
private int dialogResult;
private static int bufferWidth;
private static int bufferHeight;
private static int bufferX;
private static int bufferY;
private static int clipX;
private static int clipY;
private static int clipW;
static boolean bufferDirty;
static Image bufferImage = null;
static Graphics bufferGraphics = null;
private static int bufferOffsetX;
private static int bufferOffsetY;
private static boolean bufferReady = false;
private static boolean bufferLocked = false;
private static int fadeFrom;
private static int fadeTo;
private boolean exitRequested = false;
private boolean restartRequested = false;

    /**
     * Per-frame sprite tick. It does nothing in modes 8, 9, 10 and 34, or while isBusy,
     * finishPending, keepCursor or isBusy2 hold. Otherwise it first advances each sprite's
     * movement state, then its animation frame, both over indices 0 to animTick-1.
     */
    private void updateSprites() {
        boolean fase = true;

        if (this.currentMode != 8 && this.currentMode != 9 && this.currentMode != 10 && this.currentMode != 34) {
            if (this.isBusy()) {
                fase = false;
            } else if (this.finishPending || this.keepCursor) {
                fase = false;
            } else if (this.isBusy2()) {
                fase = false;
            }
        } else {
            fase = false;
        }

        if (fase) {
            long currentTime = System.currentTimeMillis();

            // --- LÓGICA 1: IA de Movimentação Base ---
            for (int n = 0; n < this.animTick; ++n) {
                // State 0 matches no case, so inactive sprites neither move nor animate.
                switch (this.activeFlags[n]) {
                    case 100: // Repouso/Mudança de Estado
                        // 100 lasts a single tick. stepSprite sets 100 when a step fails without
                        // touching cellStamps, so a blocked sprite whose stamp has passed retries
                        // every second tick.
                        this.activeFlags[n] = 110;
                        break;

                    case 110: // Parado: tenta um passo aleatório
                        int chance = 0;
                        // entityCounter counts down to 0, one per tick, in states 110 and 200;
                        // checkSpriteState reads it.
                        if (chance < this.entityCounter[n]) {
                            --this.entityCounter[n];
                        }

                        // A speed of 0 keeps the sprite still. Otherwise it waits until
                        // cellStamps, then tries a step whose per-tick increment is that speed.
                        if (this.cellPriorities[n] != 0 && currentTime >= this.cellStamps[n]) {
                            int dir = this.pickDirection(n);
                            if (this.stepSprite(n, dir, this.cellPriorities[n])) {
                                this.activeFlags[n] = 200;
                            }
                        }
                        break;

                    case 200: // Movimento Fluido Gradual
                        if (0 < this.entityCounter[n]) {
                            --this.entityCounter[n];
                        }

                        this.updateFacing(n);
                        // cellCounts climbs by cellLinks each tick, and the step commits once it
                        // exceeds 15. At speed 4, stepSprite leaves 4, then 8, 12, 16, so the
                        // sprite lands on the third tick here; speed 1 takes fifteen ticks.
                        this.cellCounts[n] += this.cellLinks[n];

                        if (this.cellCounts[n] > 15) {
                            this.cellCounts[n] = 0;
                            this.cellLinks[n] = 0;
                            // The committed cell changes only here, so findSpriteAt still sees the
                            // sprite at its start cell for the whole step.
                            this.effectOffsetsX[n] = this.altSpriteX[n];
                            this.effectOffsetsY[n] = this.altSpriteY[n];
                            // The next random step waits a delay from delayFor, and speeds other
                            // than 1 and 4 get no delay.
                            this.cellStamps[n] = currentTime + (long)this.delayFor(n);
                            this.activeFlags[n] = 100;
                        }
                        break;

                    case 300: // Inicia um passo com a velocidade stepSize
                        // Forced step set by checkSpriteState. It uses stepSize rather than the
                        // sprite's own speed and ignores cellStamps.
                        if (this.stepSprite(n, this.pickDirection(n), this.stepSize)) {
                            this.activeFlags[n] = 310;
                        }
                        break;

                    case 310: // Passo iniciado no estado 300 em andamento
                        // Commits like state 200, but without the entityCounter countdown;
                        // afterwards it returns to 100, so the sprite goes back to random
                        // wandering.
                        this.updateFacing(n);
                        this.cellCounts[n] += this.cellLinks[n];

                        if (this.cellCounts[n] > 15) {
                            this.cellCounts[n] = 0;
                            this.cellLinks[n] = 0;
                            this.effectOffsetsX[n] = this.altSpriteX[n];
                            this.effectOffsetsY[n] = this.altSpriteY[n];
                            this.cellStamps[n] = currentTime + (long)this.delayFor(n);
                            this.activeFlags[n] = 100;
                        }
                        break;
                }
            }

            // --- LÓGICA 2: Animação dos Sprites Baseada nas Variáveis de Estado ---
            for (int n = 0; n < this.animTick; ++n) {
                // Only sprites that are active and either have a nonzero entityMoveX or are
                // mid-step animate, so an idle sprite with entityMoveX 0 keeps its frame.
                if (this.activeFlags[n] != 0 && (this.entityMoveX[n] != 0 || this.cellCounts[n] != 0)) {

                    // Tratamento especial por tipo de sprite
                    switch (this.tileTypes[n]) {
                        case 19:
                            // Tested before this tick's frame advance, so it sees a counter reset
                            // by the previous frame change. With rates that never touch
                            // entityMoveY, this holds every tick once the frame is past 0.
                            if (this.entityMoveY[n] == 0 && 0 < this.attackValues[n]) {
                                BitMask.playEffect(66);
                            }
                            break;

                        case 27:
                            // During party phase 18, once a type-27 sprite's frame reaches
                            // frameCount(0) of its type, the frame restarts at 0 and a new bonus
                            // is written to GameBase.types. That object is shared by every sprite
                            // with the same tileTypes value.
                            if (GameBase.party.phase == 18 &&
                                    GameBase.types[this.tileTypes[n]].frameCount(0) <= this.attackValues[n]) {

                                // The bonus alternates: any value other than 4 becomes 4, and a
                                // value of 4 is replaced by the next result whose party flag is
                                // set.
                                int next = 4;
                                if (this.itemPrices[n] == 4) {
                                    boolean found = false;
                                    // maxSlots walks 4, 1, 0, 3, 2, 1, and so on, testing flags
                                    // 45, 46, 47 and 48 for results 1, 0, 3 and 2. From 4, the
                                    // five passes are: 4 to 1 with no test, then flags 45, 46, 47
                                    // and 48. A later search resumes from wherever the last hit
                                    // left the cursor.
                                    for (int k = 0; k < 5 && !found; ++k) {
                                        switch (this.maxSlots) {
                                            case 0:
                                                this.maxSlots = 3;
                                                if (GameBase.party.flags[46]) {
                                                    next = 0;
                                                    found = true;
                                                }
                                                break;
                                            case 1:
                                                this.maxSlots = 0;
                                                if (GameBase.party.flags[45]) {
                                                    next = 1;
                                                    found = true;
                                                }
                                                break;
                                            case 2:
                                                this.maxSlots = 1;
                                                if (GameBase.party.flags[48]) {
                                                    next = 2;
                                                    found = true;
                                                }
                                                break;
                                            case 3:
                                                this.maxSlots = 2;
                                                if (GameBase.party.flags[47]) {
                                                    next = 3;
                                                    found = true;
                                                }
                                                break;
                                            case 4:
                                                this.maxSlots = 1;
                                                break;
                                        }
                                    }
                                    // With no flag set, the cursor restarts at 4 and the bonus
                                    // stays 4.
                                    if (!found) {
                                        this.maxSlots = 4;
                                    }
                                }
                                this.itemPrices[n] = next;

                                GameBase.types[this.tileTypes[n]].bonus = this.itemPrices[n];
                                this.attackValues[n] = 0;
                            }
                            break;
                    }

                    // --- Avanço do quadro de animação ---
                    if (this.activeFlags[n] == 300 || this.activeFlags[n] == 310) {
                        ++this.attackValues[n];
                    } else {
                        switch (this.entityHealth[n]) {
                            case 1:
                                ++this.entityMoveY[n];
                                if (this.entityMoveY[n] >= 20) {
                                    this.entityMoveY[n] = 0;
                                    ++this.attackValues[n];
                                }
                                break;
                            case 2:
                                ++this.entityMoveY[n];
                                if (this.entityMoveY[n] >= 10) {
                                    this.entityMoveY[n] = 0;
                                    ++this.attackValues[n];
                                }
                                break;
                            case 3:
                                ++this.entityMoveY[n];
                                if (this.entityMoveY[n] >= 3) {
                                    this.entityMoveY[n] = 0;
                                    ++this.attackValues[n];
                                }
                                break;
                            case 4:
                                ++this.entityMoveY[n];
                                if (this.entityMoveY[n] >= 2) {
                                    this.entityMoveY[n] = 0;
                                    ++this.attackValues[n];
                                }
                                break;
                            case 5:
                                ++this.attackValues[n];
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Activates the first sprite whose spriteIndex equals the id, starting it at 100. An already
     * active sprite keeps its state, and the search stops at the first match either way.
     */
    private void wakeSprite(int foi){
        for (int i=0;i<this.animTick;i++) {
            if (this.spriteIndex[i] == foi) {
                if (this.activeFlags[i] == 0) {
                    this.activeFlags[i] = 100;
                }
                break;
            }
        }
    }

    /**
     * Deactivates the first sprite with that spriteIndex and repaints its committed cell and the
     * cell above it (y-1).
     */
    private void releaseSprite(int foi) {
        for (int n = 0; n < this.animTick; ++n) {
            if (this.spriteIndex[n] == foi) {
                this.activeFlags[n] = 0;
                this.repaintCell(this.effectOffsetsX[n], this.effectOffsetsY[n]);
                this.repaintCell(this.effectOffsetsX[n], this.effectOffsetsY[n]-1);
                break;
            }
        }
    }

    /**
     * Runs one scripted step for one sprite across repeated calls and returns true once it is
     * over. Case 0 reads the sprite and direction from the script, case 1 starts the step when the
     * sprite is idle, and case 2 waits for updateSprites to commit it. layoutType is not reset
     * here.
     */
    private boolean executeAction() {
        boolean ret=false;
        switch (this.layoutType) {
            case 0:
                this.actorIndex = this.readUnsignedByte();
                this.actionDir = this.readUnsignedByte();
                // The sprite's own speed and animation rate are saved here and must be restored on
                // every exit, as cases 1 and 2 do.
                this.offsetX = this.cellPriorities[this.actorIndex];
                this.offsetY = this.entityHealth[this.actorIndex];
                this.cellPriorities[this.actorIndex] = 4;
                this.entityHealth[this.actorIndex] = 3;
                // Type 19 steps at speed 2 instead of 4.
                if (this.tileTypes[this.actorIndex] == 19) {
                    this.cellPriorities[this.actorIndex] = 2;
                }
                // No break: case 0 falls into case 1 to try the step in the same call.
                this.layoutType=1;
            case 1:
                boolean endi=true;
                int ai = actorIndex;
                int enderecoMon = ai;
                int dirAtual = this.actionDir;
                int n = enderecoMon;

                // A sprite with state 0 never moves, so the action ends at once with the values
                // restored and no step taken. Any state other than 0 or 110 is waited for here
                // until the sprite is idle (110).
                if (this.activeFlags[n] == 0) {
                    endi=false;
                } else if (this.activeFlags[n] != 110) {
                    break;
                } else {

                    // Direção do passo
                    switch (dirAtual) {
                        // Direction codes match stepSprite and updateFacing: 0 down (y+1), 1 left,
                        // 2 up, 3 right. Any other code keeps the previous vector.
                        case 0: this.spriteLinks[n] = 0; this.spriteGroups[n] = 1; break;
                        case 1: this.spriteLinks[n] = -1; this.spriteGroups[n] = 0; break;
                        case 2: this.spriteLinks[n] = 0; this.spriteGroups[n] = -1; break;
                        case 3: this.spriteLinks[n] = 1; this.spriteGroups[n] = 0; break;
                    }

                    // Sincronização do estado de partida
                    this.defenseValues[n] = this.effectOffsetsX[n];
                    this.entityPrevY[n] = this.effectOffsetsY[n];

                    // Projeção do Vetor-Alvo
                    this.altSpriteX[n] = this.effectOffsetsX[n] + this.spriteLinks[n];
                    this.altSpriteY[n] = this.effectOffsetsY[n] + this.spriteGroups[n];

                    // Compensação de Borda (Teletransporte de retorno de tela)
                    if (this.altSpriteX[n] < 0) { this.altSpriteX[n] = this.cursor - 1; }
                    if (this.cursor <= this.altSpriteX[n]) { this.altSpriteX[n] = 0; }
                    if (this.altSpriteY[n] < 0) { this.altSpriteY[n] = this.height - 1; }
                    if (this.height <= this.altSpriteY[n]) { this.altSpriteY[n] = 0; }

                    // Velocidade do passo, no mínimo 1
                    int cinetica = this.cellPriorities[n];
                    if (cinetica <= 0) { cinetica = 1; }

                    this.cellLinks[n] = cinetica;
                    // The first increment is applied here. At speed 4 the count starts at 4, so
                    // updateSprites commits after three more ticks.
                    this.cellCounts[n] += this.cellLinks[n];

                    // Passa para o estado de movimento
                    this.activeFlags[n] = 200;

                }
                // A started step moves on to case 2 for the next call; returning false keeps the
                // caller calling.
                if (endi) {
                    this.layoutType = 2;
                } else {
                    this.cellPriorities[this.actorIndex] = this.offsetX;
                    this.entityHealth[this.actorIndex] = this.offsetY;
                    ret=true;
                }

                break;
            case 2:
                // 100 follows a commit and 110 follows 100, so either means the step has landed.
                // The forced speed is still in place here, so if updateSprites starts a random
                // step from 110 first, this waits for that step too.
                if (this.activeFlags[this.actorIndex] == 100 || this.activeFlags[this.actorIndex] == 110) {
                    this.cellPriorities[this.actorIndex] = this.offsetX;
                    this.entityHealth[this.actorIndex] = this.offsetY;
                    ret=true;


                }
                break;
        }
        return ret;
    }

    /**
     * Delay in milliseconds before the next random step, keyed by speed: speed 1 draws
     * randomBelow(4000), speed 4 draws randomBelow(500), and every other speed, including 2 and 3,
     * waits 0.
     */
    private int delayFor(int index) {
        int retorno = 0;

        switch (this.cellPriorities[index]) {
            case 1: // Lento
                retorno = randomBelow(4000);
                break;
            case 4: // Rápido
                retorno = randomBelow(500);
                break;
        }

        return retorno;
    }

    /**
     * Draws up to ten random directions and returns the first whose neighbour cell passes
     * isPathClear. If none pass, the tenth draw is returned anyway, and stepSprite checks the same
     * cell again and refuses the step.
     */
    private int pickDirection(int index) {
        int tentativaX;
        int tentativaY;
        int ladoSorteado = 2;

        for (int cont = 0; cont < 10; ++cont) {
            // Parte da posição atual do sprite
            tentativaX = this.effectOffsetsX[index];
            tentativaY = this.effectOffsetsY[index];

            // Sorteia o vetor direcional usando a sua randomBelow
            ladoSorteado = randomBelow(4);

            if (ladoSorteado == 2) { tentativaY--; }
            if (ladoSorteado == 0) { tentativaY++; }
            if (ladoSorteado == 1) { tentativaX--; }
            if (ladoSorteado == 3) { tentativaX++; }

            // Verifica se a célula de destino está livre
            if (this.isPathClear(tentativaX, tentativaY, index)) {
                break; // Caminho livre encontrado
            }
        }

        return ladoSorteado; // Última direção sorteada
    }

    /**
     * Aims the sprite at the neighbour cell in the given direction, starts the step if allowed,
     * and returns whether it did; the caller sets the moving state on true. On refusal the sprite
     * is set to 100 and cellCounts is untouched.
     */
    private boolean stepSprite(int index, int direcaoDestino, int distancia) {
        switch (direcaoDestino) {
            case 0:
                this.spriteLinks[index] = 0;
                this.spriteGroups[index] = 1;
                break;
            case 1:
                this.spriteLinks[index] = -1;
                this.spriteGroups[index] = 0;
                break;
            case 2:
                this.spriteLinks[index] = 0;
                this.spriteGroups[index] = -1;
                break;
            case 3:
                this.spriteLinks[index] = 1;
                this.spriteGroups[index] = 0;
                break;
        }

        this.defenseValues[index] = this.effectOffsetsX[index];
        this.entityPrevY[index] = this.effectOffsetsY[index];

        // 1. Calcula a célula de destino
        this.altSpriteX[index] = this.effectOffsetsX[index] + this.spriteLinks[index];
        this.altSpriteY[index] = this.effectOffsetsY[index] + this.spriteGroups[index];

        // 2. Destino bloqueado
        if (!this.isPathClear(this.altSpriteX[index], this.altSpriteY[index], index)) {
            this.activeFlags[index] = 100;
            return false; // Sinaliza para desativar o avanço
        }

        // 3. Destino fora do mapa: ajusta a borda e cancela o passo
        if (this.altSpriteX[index] < 0) {
            this.altSpriteX[index] = this.cursor - 1;
            this.activeFlags[index] = 100;
            return false;
        }
        if (this.cursor <= this.altSpriteX[index]) {
            this.altSpriteX[index] = 0;
            this.activeFlags[index] = 100;
            return false;
        }
        if (this.altSpriteY[index] < 0) {
            this.altSpriteY[index] = this.height - 1;
            this.activeFlags[index] = 100;
            return false;
        }
        if (this.height <= this.altSpriteY[index]) {
            this.altSpriteY[index] = 0;
            this.activeFlags[index] = 100;
            return false;
        }

        // 4. Inicia o deslocamento
        this.cellLinks[index] = distancia;
        this.cellCounts[index] += this.cellLinks[index];

        return true; // Autoriza a deslocada
    }

    /**
     * Sets the facing code in spriteAnchorX from the step vector, matching the direction code: 3
     * right, 1 left, 0 down, 2 up. A zero vector leaves the facing unchanged.
     */
    private void updateFacing(int i){
        if (this.spriteLinks[i] == 1) {
            this.spriteAnchorX[i] = 3;
        }
        if (this.spriteLinks[i] == -1) {
            this.spriteAnchorX[i] = 1;
        }
        if (this.spriteGroups[i] == 1) {
            this.spriteAnchorX[i] = 0;
        }
        if (this.spriteGroups[i] == -1) {
            this.spriteAnchorX[i] = 2;
        }
    }

    /**
     * Returns the first active sprite whose committed cell is (x, y), or -1. A sprite mid-step is
     * still found at its start cell, not at its target.
     */
    private int findSpriteAt(int x, int y) {
        for (int i = 0; i < this.animTick; ++i) {
            if (x == this.effectOffsetsX[i] && y == this.effectOffsetsY[i] && this.activeFlags[i] != 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Handles an outside event on sprite n; inactive sprites and kinds other than 1 and 2 are
     * ignored. Kind 1 stores the sprite in lastSelected if its messageBytes entry, indexed by
     * spriteSpeed, is present and non-empty. Kind 2 makes the sprite move faster.
     */
    private void checkSpriteState(int n, int endi) {
        if (this.activeFlags[n] != 0) {
            int frame;
            switch (endi) {
                case 1:
                    if (this.messageBytes[this.spriteSpeed[n]] == null || this.messageBytes[this.spriteSpeed[n]].length <= 0) {
                        return;
                    }

                    this.lastSelected=n;

                    break;
                case 2:
                    // The entityCounter threshold is 6 when stepSize is above 4, otherwise 8;
                    // updateSprites counts it down.
                    if (4 < this.stepSize) {
                        if (this.entityCounter[n] < 6) {
                            return;
                        }
                    } else if (this.entityCounter[n] < 8) {
                        return;
                    }

                    // Parado: passa para o estado 300
                    if (this.activeFlags[n] == 110 || this.activeFlags[n] == 100) {
                        this.activeFlags[n] = 300;
                        return;
                    } else if (this.activeFlags[n] != 200) {
                        return;
                    }

                    frame = this.altSpriteX[n];
                    int ly = this.altSpriteY[n];

                    boolean alvo = false;
                    // alvo is true when the target cell is the player's cell or one of its four
                    // neighbours, and only then is the current increment kept.
                    if (frame == this.playerPos[0] && ly == this.playerPos[1]) {
                        alvo = true;
                    } else if (frame + 1 == this.playerPos[0] && ly == this.playerPos[1]) {
                        alvo = true;
                    } else if (frame - 1 == this.playerPos[0] && ly == this.playerPos[1]) {
                        alvo = true;
                    } else if (frame == this.playerPos[0] && ly + 1 == this.playerPos[1]) {
                        alvo = true;
                    } else if (frame == this.playerPos[0] && ly - 1 == this.playerPos[1]) {
                        alvo = true;
                    }

                    if (!alvo) {
                        // Otherwise the increment rises to stepSize when cellCounts is a multiple
                        // of it, or else to 4 on a multiple of 4. With stepSize 8, a count of 8
                        // gets increment 8 and commits on the next tick, while a count of 4 gets
                        // 4.
                        if (this.cellCounts[n] % this.stepSize == 0) {
                            this.cellLinks[n] = this.stepSize;
                        } else if (this.cellCounts[n] % 4 == 0) {
                            this.cellLinks[n] = 4;
                        }
                    }
            }
        }
    }

    /**
     * Lowers each party member's positive cooldown by one per call, but never below 1, e.g. 3, 2,
     * 1, 1. A cooldown of 0 or less is left alone, so this call alone never ends a cooldown.
     */
    private static void tickCooldowns() {
        int i;

        for (i = 0; i < GameBase.party.members.length; i++) {
            if (0 < GameBase.party.members[i].cooldown) {
                GameBase.party.members[i].cooldown--;
                if (GameBase.party.members[i].cooldown <= 0) {
                    GameBase.party.members[i].cooldown = 1;
                }
            }
        }

    }

    /**
     * Fills levels for the first four party members from their status bits: bit value 2 gives 42
     * and wins over bit value 1, which gives 32; otherwise the value is 30. A member at 30 whose
     * mask() shares a bit with partyIndex gets 41 instead. The party needs at least four members.
     */
    private void updatePartyStates(int partyIndex) {
        for (int idx = 0; idx < 4; idx++) {
            if ((GameBase.party.members[idx].status & 2) != 0) {
                levels[idx] = 42;
            } else if ((GameBase.party.members[idx].status & 1) != 0) {
                levels[idx] = 32;
            } else {
                levels[idx] = 30;
            }
            if (levels[idx] == 30 && (partyIndex & GameBase.party.members[idx].mask()) != 0) {
                levels[idx] = 41;
            }
        }
    }

}
