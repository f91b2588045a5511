package com.cc.ccdtdiagapp.utilities.filehandler;

import android.os.FileObserver;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * Watches a folder and every folder below it. A FileObserver only sees its own folder, so one is
 * kept per sub-folder; folders created later are watched as they appear. Each event is handed to
 * the EventListener with the file it concerns.
 */
public class RecursiveFileObserver extends FileObserver {

    /**
     * File event callback. event is the FileObserver event bit (e.g. FileObserver.CREATE).
     */
    public interface EventListener {
        void onEvent(int event, File file);
    }

    private final String mPath;
    private final EventListener mListener;
    private final List<SingleFileObserver> mObservers = new ArrayList<>();

    public RecursiveFileObserver(String path, EventListener listener) {
        super(path, ALL_EVENTS);
        mPath = path;
        mListener = listener;
    }

    /**
     * Starts one observer for the root folder and one for each folder below it.
     */
    @Override
    public void startWatching() {
        watchTree(mPath);
    }

    @Override
    public void stopWatching() {
        synchronized (mObservers) {
            for (SingleFileObserver observer : mObservers) {
                observer.stopWatching();
            }
            mObservers.clear();
        }
    }

    /**
     * The root folder is watched by a SingleFileObserver like the others, so this observer itself
     * is never started and gets no events.
     */
    @Override
    public void onEvent(int event, String path) {
    }

    /**
     * Watches folder and every folder below it that is not watched yet.
     */
    private void watchTree(String folder) {
        synchronized (mObservers) {
            Stack<String> stack = new Stack<>();
            stack.push(folder);
            while (!stack.isEmpty()) {
                String parent = stack.pop();
                if (!isWatched(parent)) {
                    SingleFileObserver observer = new SingleFileObserver(parent);
                    observer.startWatching();
                    mObservers.add(observer);
                }
                File[] files = new File(parent).listFiles();
                if (files != null) {
                    for (File file : files) {
                        if (file.isDirectory()) {
                            stack.push(file.getPath());
                        }
                    }
                }
            }
        }
    }

    private boolean isWatched(String folder) {
        for (SingleFileObserver observer : mObservers) {
            if (observer.mFolder.equals(folder)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Observer of one folder. A folder created inside it is watched too, with the folders it
     * already holds (mkdirs makes a whole chain at once).
     */
    private class SingleFileObserver extends FileObserver {
        private final String mFolder;

        SingleFileObserver(String folder) {
            super(folder, ALL_EVENTS);
            mFolder = folder;
        }

        @Override
        public void onEvent(int event, String path) {
            File file = path == null ? new File(mFolder) : new File(mFolder, path);
            if ((event & CREATE) != 0 && file.isDirectory()) {
                watchTree(file.getPath());
            }
            if ((event & DELETE_SELF) != 0) {
                // the folder is gone: forget it, so a folder made again under that name is watched
                synchronized (mObservers) {
                    stopWatching();
                    mObservers.remove(this);
                }
            }
            mListener.onEvent(event & ALL_EVENTS, file);
        }
    }
}
