/*
 * Keeps undo snapshots of a DocumentView, newest at index 0, with position counting how many steps
 * have been undone. Each change calls start. The first call snapshots at once and starts a
 * one-second timer, and later calls only set pending, so onTimerTick takes one more snapshot per
 * second while edits keep coming and bursts coalesce. undo and redo move position and restore a
 * snapshot. Taking a new snapshot drops the undone ones and may autosave. The timer thread and
 * callers share the state through synchronized methods.
 */
package com.report.doc;

import com.hg.swing.Dialogs;

import com.hg.util.HgException;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Management Impl for Undo Snapshots
 */
public class UndoHistory {
    protected DocumentView owner;
    /**
     * When more than 4 snapshots are held, the one at index 4 is disposed before a new one is
     * added, so at most 5 remain.
     */
    public static final int KEEP_COUNT = 4;
    private ArrayList snapshots = new ArrayList();
    /**
     * Index of the restored snapshot; 0 means nothing has been undone.
     */
    private int position;
    private static final int MAX_SNAPSHOTS = 1000;
    private Timer timer;
    /**
     * ready is true when no timer is running; pending marks changes made since the last snapshot.
     */
    private boolean ready = true;
    private boolean pending = false;
    private long lastSaveTime = System.currentTimeMillis();
    public String autoSavePath;

    public UndoHistory(DocumentView owner) {
        this.owner = owner;
    }

    public synchronized void clear() {
        for (int i = 0; i < snapshots.size(); i++) {
            ((UndoSnapshot) snapshots.get(i)).dispose();
        }
        snapshots.clear();
        position = 0;
    }

    public synchronized void start() {
        owner.setSuspended(true);
        pending = true;
        if (timer == null) {
            timer = new Timer();
        }
        if (ready) {
            ready = false;
            pending = false;
            pushSnapshot();
            scheduleTimer();
        }
    }

    private void scheduleTimer() {
        timer.schedule(new TimerTask() {
            public void run() {
                onTimerTick();
            }
        }, 1000);
    }

    protected void autoSave() {
        if (owner.isSuspended() && AppSettings.getInt("autoSaveInterval", 0) > 0) {
            // The interval is in minutes, e.g. 5 means more than 300000 ms must have passed since
            // the last save.
            if (System.currentTimeMillis() - lastSaveTime > AppSettings.getInt("autoSaveInterval", 0) * 60 * 1000) {
                // The path is generated once, with a random id in the autosave directory, reused
                // for later saves and deleted by stop.
                if (autoSavePath == null) {
                    autoSavePath = new StringBuffer().append(PathProvider.getAutosaveDir()).append("/")
                            .append(com.hg.util.TextUtils.generateCompactUuid()).append(".xdoc").toString();
                }
                try {
                    DocumentContext model = owner.saveDocument();
                    model.attributes.put("url", model.sourceName);
                    Converter.save(model, autoSavePath);
                    lastSaveTime = System.currentTimeMillis();
                } catch (java.io.IOException ex) {
                    // ignore
                }
            }
        }
    }

    protected synchronized void onTimerTick() {
        // If changes arrived since the last snapshot, one more is taken and the timer keeps
        // running; otherwise ready lets the next start snapshot immediately.
        if (pending) {
            pushSnapshot();
            scheduleTimer();
            pending = false;
        } else {
            ready = true;
        }
    }

    private void pushSnapshot() {
        // Example: with 3 snapshots and position 2 after two undos, the two newest are disposed,
        // leaving the restored state at index 0 before the new snapshot is put in front.
        if (position > 0) {
            // remove undone snapshots:
            for (int i = 0; i < position && !snapshots.isEmpty(); i++) {
                ((UndoSnapshot) snapshots.remove(0)).dispose();
            }
            position = 0;
        }
        if (snapshots.size() > KEEP_COUNT) {
            ((UndoSnapshot) snapshots.remove(KEEP_COUNT)).dispose();
        }
        snapshots.add(0, new UndoSnapshot(this));
        autoSave();
    }

    public synchronized void redo() {
        owner.setSuspended(true);
        try {
            if (position > 0) {
                ((UndoSnapshot) snapshots.get(--position)).restore();
            }
        } catch (Exception e) {
        }
    }

    public synchronized void undo() {
        owner.setSuspended(true);
        try {
            // Undo needs an older entry, which means position must stay below size - 1.
            if (position < snapshots.size() - 1) {
                ((UndoSnapshot) snapshots.get(++position)).restore();
            }
        } catch (Exception e) {
            Dialogs.showError(e);
        }
    }

    public void stop() {
        if (timer != null) {
            timer.cancel();
        }
        if (autoSavePath != null) {
            // Removes the autosave file, if one was written, when the history ends.
            new File(autoSavePath).delete();
        }
        for (int i = 0; i < snapshots.size(); i++) {
            ((UndoSnapshot) snapshots.get(i)).dispose();
        }
    }
}
