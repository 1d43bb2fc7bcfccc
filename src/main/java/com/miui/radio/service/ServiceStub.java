/*
 * Exposes the radio playback service through the IRadioPlaybackService binder interface by
 * forwarding every call, with the same arguments and return value, to a RadioPlaybackService held
 * through a weak reference. The stub adds no logic of its own: queue, channel, playback, device,
 * volume and sleep-timer behaviour all live in the service, so changing what a call does means
 * changing the service rather than this class. Four methods are synchronized on the stub instance,
 * and all others run without a lock on whichever thread delivers the call.
 */
package com.miui.radio.service;

import android.os.RemoteException;

import java.lang.ref.WeakReference;

/**
 * Binder implementation whose methods are reached through the generated Stub's onTransact, which
 * for calls from another process runs on a binder pool thread, so several methods may execute
 * concurrently.
 */
class ServiceStub extends IRadioPlaybackService.Stub {

    /**
     * Held weakly so this stub does not by itself keep the service reachable; each method
     * dereferences it afresh instead of caching the target.
     */
    private final WeakReference<RadioPlaybackService> mServiceRef;

    /**
     * Captures the service that every method delegates to; the reference is assigned once here and
     * never replaced.
     */
    public ServiceStub(RadioPlaybackService service) {
        mServiceRef = new WeakReference<RadioPlaybackService>(service);
    }

    @Override
    public int getUpdateVersion() throws RemoteException {
        return mServiceRef.get().getUpdateVersion();
    }

    @Override
    public boolean open(String ChannelType, String[] list, int position, int cacneTime) throws RemoteException {
        return mServiceRef.get().open(ChannelType, list, position, cacneTime);
    }

    @Override
    public synchronized String getChannelId() throws RemoteException {
        return mServiceRef.get().getChannelId();
    }

    @Override
    public synchronized String getChannelType() throws RemoteException {
        return mServiceRef.get().getChannelType();
    }

    @Override
    public boolean isLiveChannel() throws RemoteException {
        return mServiceRef.get().isLiveChannel();
    }

    @Override
    public synchronized void setChannelType(String mChannelType) throws RemoteException {
        mServiceRef.get().setChannelType(mChannelType);
    }

    @Override
    public synchronized void setLocalFlag(boolean localFlag) throws RemoteException {
        mServiceRef.get().setLocalFlag(localFlag);
    }

    @Override
    public void setQueuePosition(int index) throws RemoteException {
        mServiceRef.get().setQueuePosition(index);
    }

    @Override
    public int removeTracks(String[] songIds) throws RemoteException {
        return mServiceRef.get().removeTracks(songIds);
    }

    @Override
    public void moveQueueItem(int from, int to) throws RemoteException {
        mServiceRef.get().moveQueueItem(from, to);
    }

    @Override
    public String[] getQueue() throws RemoteException {
        return mServiceRef.get().getQueue();
    }

    @Override
    public int getQueuePosition() throws RemoteException {
        return mServiceRef.get().getQueuePosition();
    }

    @Override
    public int getQueueSize() throws RemoteException {
        return mServiceRef.get().getQueueSize();
    }

    @Override
    public void backward() throws RemoteException {
        mServiceRef.get().backward();
    }

    @Override
    public void forward() throws RemoteException {
        mServiceRef.get().forward();
    }

    @Override
    public long duration() throws RemoteException {
        return mServiceRef.get().duration();
    }

    @Override
    public String getAbsolutePath() throws RemoteException {
        return mServiceRef.get().getAbsolutePath();
    }

    @Override
    public float getBufferedPercent() throws RemoteException {
        return mServiceRef.get().getBufferedPercent();
    }

    @Override
    public long getBufferedPosition() throws RemoteException {
        return mServiceRef.get().getBufferedPosition();
    }

    @Override
    public String getTrackName() throws RemoteException {
        return mServiceRef.get().getTrackName();
    }

    @Override
    public String getChanelName() throws RemoteException {
        return mServiceRef.get().getChanelName();
    }

    @Override
    public boolean getLocalFlag() throws RemoteException {
        return mServiceRef.get().getLocalFlag();
    }

    @Override
    public boolean isBlocking() throws RemoteException {
        return mServiceRef.get().isBlocking();
    }

    @Override
    public boolean isPlaying() throws RemoteException {
        return mServiceRef.get().isPlaying();
    }

    @Override
    public void next() throws RemoteException {
        mServiceRef.get().next();
    }

    @Override
    public void pause() throws RemoteException {
        mServiceRef.get().pause();
    }

    @Override
    public void play() throws RemoteException {
        mServiceRef.get().play();
    }

    @Override
    public long position() throws RemoteException {
        return mServiceRef.get().position();
    }

    @Override
    public void prev() throws RemoteException {
        mServiceRef.get().prev();
    }

    @Override
    public void quit() throws RemoteException {
        mServiceRef.get().quit();
    }

    @Override
    public boolean updateList(String[] list, int cacneTime) throws RemoteException {
        return mServiceRef.get().updateList(list, cacneTime);
    }

    @Override
    public void seek(long whereto) throws RemoteException {
        mServiceRef.get().seek(whereto);
    }

    @Override
    public void stop() throws RemoteException {
        mServiceRef.get().stop();
    }

    @Override
    public void scanFiles(String[] filePaths, String[] fileNames) throws RemoteException {
        mServiceRef.get().scanFiles(filePaths, fileNames);
    }

    @Override
    public void setConnectedDevice(String mDeviceString) throws RemoteException {
        mServiceRef.get().setConnectedDevice(mDeviceString);
    }

    @Override
    public boolean adjustVolume(boolean isUp) throws RemoteException {
        return mServiceRef.get().adjustVolume(isUp);
    }

    @Override
    public String getConnectedDevice() throws RemoteException {
        return mServiceRef.get().getConnectedDevice();
    }

    @Override
    public boolean isConnectCompleted() throws RemoteException {
        return mServiceRef.get().isConnectCompleted();
    }

    @Override
    public void setRepeatMode(int repeat) throws RemoteException {
        mServiceRef.get().setRepeatMode(repeat);
    }

    @Override
    public int getRepeatMode() throws RemoteException {
        return mServiceRef.get().getRepeatMode();
    }

    @Override
    public String getGlobalId() throws RemoteException {
        return mServiceRef.get().getGlobalId();
    }

    @Override
    public String getAlbumUrl() throws RemoteException {
        return mServiceRef.get().getAlbumUrl();
    }

    @Override
    public void setQueueName(String name) throws RemoteException {
        mServiceRef.get().setQueueName(name);
    }

    @Override
    public String getQueueName() throws RemoteException {
        return mServiceRef.get().getQueueName();
    }

    @Override
    public void reload() throws RemoteException {
        mServiceRef.get().reload();
    }

    /**
     * This and the sleep-timer methods below declare no RemoteException, which Java allows because
     * an override may throw fewer checked exceptions than the interface method it implements.
     */
    @Override
    public void startSearchMilink(int commmand) {
        mServiceRef.get().startSearchMilink(commmand);
    }

    @Override
	public void stopSearchMilink(int mLastAction, long delay) {
		mServiceRef.get().stopSearchMilink(mLastAction, delay);
	}

	@Override
	public void setSleepInMinutes(long time) {
		mServiceRef.get().setSleepInMinutes(time);
	}

	@Override
	public long getSleepRemainTime() {
		return mServiceRef.get().getSleepRemainTime();
	}

	@Override
	public boolean isSleepModeEnabled() {
		return mServiceRef.get().isSleepModeEnabled();
	}

}
