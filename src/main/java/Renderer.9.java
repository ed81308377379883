/**
 * Battle scene with a background loading thread.
 * Extends Game to access static fields (combatants, tables, etc.).
 */
public final class Renderer extends Game implements Runnable {

    /**
     * Not read or written by any code shown here.
     */
    // (field phase)
    /** Per-party-member sprites. */
    // (field slots)

    /**
     * Per-party-member display state, updated from combatant status
     * in {@link #refreshFlags}.
     */
    // (field flags)
    /** Per-slot flags, cleared in {@link #refreshFlags}. */
    // (field counterReady)

    /** First sprite loaded by load type 3. */
    // (field currentEntity)
    /** Second sprite loaded by load type 3. */
    // (field cursorSprite2)
    /**
     * Loop condition of run; set true by startLoad when it starts the thread and false by
     * requestStop. It is written under lock, read under dataLock by getResult and setResult, and
     * read with no lock by run.
     */
    // (field active2)

    /**
     * Guards the check-and-start of the loading thread in startLoad and the stop flag in
     * requestStop.
     */
    // (field lock)

    /**
     * {@code loadType} / {@code loadId}: set via {@link #startLoad},
     * consumed by the loading thread.
     * <br>-1 = nothing to do.
     */
    // (field loadType)
    /**
     * For load type 1 it picks a resource pair: loadId 3 loads entries 6 and 7.
     */
    // (field loadId)
    /**
     * {@code lastBase}: status for the caller to poll.
     * <br>0 = no request pending, 1 = request pending, 2 = error.
     */
    // (field lastBase)

    /**
     * Guards the posting of loadType, loadId and lastBase in startLoad, and the status reads and
     * writes in getResult and setResult.
     */
    // (field dataLock)

    // -----------------------------------------------------------------------
    // Status flags
    // -----------------------------------------------------------------------

    /** Refresh slot flags from combatant HP and status effects. */
    private static void refreshFlags() {
        int i = 0;
        while (i < 4) {
            counterReady[i] = false;
            // Only slots whose flag is 0 or 3 can become 1. HP is compared with maxHp / 10 using
            // integer division, so maxHp 95 gives a threshold of 9. Mask 124 covers status bits 4
            // through 64.
            if ((flags[i] == 0 || flags[i] == 3)
                    && (saveData.members[i].hp <= saveData.members[i].maxHp / 10
                    || (saveData.members[i].status & 124) != 0)) {
                flags[i] = 1;
            }
            // The later checks overwrite earlier results, so bit 2 (flag 12) beats bit 1 (flag 2),
            // and both beat the low-HP flag.
            if ((saveData.members[i].status & 1) != 0) {
                flags[i] = 2;
            }
            if ((saveData.members[i].status & 2) != 0) {
                flags[i] = 12;
            }
            i++;
        }
    }

    // -----------------------------------------------------------------------
    // Background loading thread
    // -----------------------------------------------------------------------

    public final void run() {
        // Priority 1 is Thread.MIN_PRIORITY.
        Thread.currentThread().setPriority(1);
        while (active2) {
            try {
                // Each finished load calls startLoad(-1, -1), which resets loadType and sets the
                // status to 0. The loop then falls to default and sleeps 100 ms per pass until a
                // new request is posted.
                switch (loadType) {
                    case 0:
                        // Type 0 calls stepState on every pass until it returns true.
                        if (stepState()) {
                            startLoad(-1, -1);
                        }
                        break;

                    case 1: {
                        // Load the pair of resources selected by loadId.
                        DataReader.open("w", hitBoxTable);
                        // Entity ids are 2 * loadId and 2 * loadId + 1 within table 23.
                        minigame = loadEntity(23, 0 + (2 * loadId), 1 + (2 * loadId));
                        minigame.load();
                        DataReader.close();
                        System.gc();
                        startLoad(-1, -1);
                        break;
                    }
                    case 2:
                        openMinigame(loadId);
                        animFrame = 0;
                        System.gc();
                        startLoad(-1, -1);
                        break;

                    case 3: {
                        // Load the two battle sprites from their tables.
                        DataReader.open("w", hitBoxTable);
                        currentEntity = loadEntity(22, 24, 25);
                        currentEntity.load();
                        // The second table is opened while the first is still open, and a single
                        // close follows both loads.
                        DataReader.open("c", slotTable);
                        cursorSprite2 = loadEntity(59, 20, 21);
                        cursorSprite2.load();
                        DataReader.close();
                        System.gc();
                        startLoad(-1, -1);
                        break;
                    }
                    default:
                        Thread.sleep(100L);
                        break;
                }
            } catch (Exception e) {
                new StringBuffer().append("ERROR: BattleScene Thread (load=").append(loadType).append(" id=").append(loadId).append(").  e=").append(e.getMessage());
                // loadType is left unchanged here, so the next pass retries the same load while
                // the status reads 2.
                setResult(2);
            }
        }
        setResult(-2);
    }

    // -----------------------------------------------------------------------
    // Thread control
    // -----------------------------------------------------------------------

    /** Stop the loading thread. */
    public static void requestStop() {
        synchronized (lock) {
            active2 = false;
        }
    }

    /**
     * Poll the current load status.
     *
     * @return current status code, or -2 when the thread is not running
     */
    public static int getResult() {
        synchronized (dataLock) {
            // Once the thread is stopped, this reports -2 whatever lastBase holds.
            if (active2) {
                return lastBase;
            }
            return -2;
        }
    }

    /** Set the status code while the thread is running. */
    private static void setResult(int i) {
        synchronized (dataLock) {
            // Writes made after a stop are dropped, so the status reported stays -2.
            if (active2) {
                lastBase = i;
            }
        }
    }

    /**
     * Start the loading thread if needed and post a new load request.
     * <br>-1 = nothing to do
     *
     * @param loadTypeId type of load to perform
     * @param resourceId identifier within that type
     */
    public final void startLoad(int loadTypeId, int resourceId) {
        synchronized (lock) {
            // The first call starts the thread with loadType -1, so it idles until the request
            // below is posted. Later calls only post a new request.
            if (!active2) {
                lastBase = 0;
                active2 = true;
                loadType = -1;
                loadId = -1;
                new Thread(this).start();
            }
        }
        synchronized (dataLock) {
            loadType = loadTypeId;
            loadId = resourceId;
            // A type of -1 means idle (0); any other type marks the request pending (1) until the
            // thread clears it.
            if (loadType == -1) {
                lastBase = 0;
            } else {
                lastBase = 1;
            }
        }
    }

}
