/*
 * Streams a remote audio clip over HTTP and plays it in chunks, so playback begins before the
 * whole file has arrived. A worker thread started by a menu command of kind 2 runs run: it
 * downloads a chunk, loads it into one of one or two players in turn, waits on playLock until the
 * previous chunk has finished, then starts the new one. playerUpdate signals the end of each
 * chunk. The UI thread toggles pause and play through started, sets the volume, and goBack stops
 * the loop by clearing running and waking the worker. A repeating timer bumps a shared scroll
 * offset and repaints every 100 ms until running is false.
 */
package unnamed;

import Main.MORANGE;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class PlayerScreen extends SmartView implements Runnable,ProgressListener,PlayerListener {
    /**
     * bytesRead counts the bytes taken from the stream so far; totalLength is the HTTP content
     * length set in run.
     */
    private int bytesRead,totalLength;
    public String volumeLevels[]={"0","30","50","70","100"};
    /**
     * Holds the user's play or pause choice; run waits while this is false before starting the
     * next chunk.
     */
    private boolean started=true;

    public VolumeControl volumeControl; public HttpConnection connection;
    public GaugeItem bufferGauge; public OptionList volumeSlider;
    public PlainTextItem sizeField;
    public String url,mediaType;
    public InputStream inputStream;
    public MenuCommand playButton;
    
    /**
     * Replaced in run by a tenth of the free memory.
     */
    public int chunkSize=30000;
    /**
     * volatile because the UI thread clears it while the worker thread polls it.
     */
    public volatile boolean running=true;
    /**
     * Holds one or two slots after allocatePlayers and becomes null after releasePlayers;
     * currentPlayer is -1 until the first chunk starts.
     */
    public Player players[];
    public int currentPlayer;
    /**
     * Guarded by playLock: run waits while it is true, and playerUpdate and goBack clear it and
     * notify.
     */
    public boolean playing=false;
    public Object playLock=new Object();
    
    public PlayerScreen(String url,String mediaType) {
        this.url=url; this.mediaType=mediaType;
        setTitle(Lang.translate("Player"));
        addSimpleEntry(Lang.translate("URL")+": "+url);
        addSimpleEntry(Lang.translate("Media Type")+": "+mediaType);
        addIndentedEntry(Lang.translate("Size")+": ",1);
        sizeField=addIndentedEntry("",2);
        addItem(new SeparatorItem(this, SeparatorItem.STRAP));
        bufferGauge=(GaugeItem)addItem(new GaugeItem(this,Lang.translate("Buffering"),0));
        volumeSlider=(OptionList)addItem(new OptionList(this,Lang.translate("Volume"),volumeLevels,null,2));
        playButton=new MenuCommand(0,"",Command.SCREEN,0,null);
        startPreparing();
        // Fires at once and then every 100 ms. After running turns false it does one last repaint
        // and then cancels itself.
        MORANGE.instance.getTimer().schedule(new TimerTask() { public final void run() {
            IoUtil.scrollOffset++;
            requestRepaint();
            if (!running) cancel();
        }},0,100);
    }
    
    private static void logDebug(String problem) {
        MORANGE.instance.log.logLine(problem);
    }

    /**
     * Example: 1500 of 6000 bytes shows 25. When the length is unknown or zero, the gauge is left
     * as it is.
     */
    public final void onProgress(int bytesRead) {
        if (bytesRead==0) bufferGauge.onProgress(0);
        else if (totalLength>0) bufferGauge.onProgress(100*bytesRead/totalLength);
    }

    /**
     * Clamps the request to the bytes left in the content, then reads in pieces of at most 4096
     * bytes, updating the gauge after each piece. Example: with totalLength 10000, bytesRead 8000
     * and length 5000, it reads 2000. If the stream ends early, it throws.
     */
    private int readChunk(byte data[],int offset,int length) throws IOException {
        int partLen,toRead=length;
        if (toRead+bytesRead>totalLength) toRead=totalLength-bytesRead;
        int maxChunk=4096,count=0;
        while (count<toRead) {
            partLen=inputStream.read(data,offset+count,Math.min(maxChunk,toRead-count));
            if (partLen<0) throw new IOException("End of stream");
            bytesRead+=partLen; count+=partLen;
            onProgress(bytesRead);
        }
        return count;
    }

    private void pausePlayback() {
        if (players==null) return;
        try {
            players[currentPlayer].stop();
            started=false;
            if (!Lang.translate("Play").equals(playButton.label)) { playButton.label=Lang.translate("Play"); startPreparing(); }
        } catch (Exception e) { logDebug("Pause: "+e); }
    }
    
    private void startPlayback() {
        if (players==null) return;
        try {
            started=true;
            String msg;
            if (players[currentPlayer]!=null && players[currentPlayer].getState()==Player.PREFETCHED) {
                playing=true;
                players[currentPlayer].start();
                msg="Playing:"+currentPlayer;
            } else {
                playing=false;
                msg="StartNotCalled: "+players[currentPlayer].getState();
            }
            logDebug(msg);
            if (!Lang.translate("Pause").equals(playButton.label)) { playButton.label=Lang.translate("Pause"); startPreparing(); }
        } catch (Exception e) { logDebug("startPlayer: "+e); }
    }

	/**
	 * Probes with a bundled AMR resource whether two players can be realized at once. If so, the
	 * two slots alternate, so one chunk can be prepared while the other plays; any failure falls
	 * back to one slot. The probe players are always closed afterwards.
	 */
	private void allocatePlayers() {
        int usablePlayers=0;
        {
            Player probes[]=new Player[2];
            try {
                probes[0]=Manager.createPlayer(getClass().getResourceAsStream("/m.amr"),"audio/amr");
                probes[1]=Manager.createPlayer(getClass().getResourceAsStream("/m.amr"),"audio/amr");
                probes[0].realize();
                probes[1].realize();
                usablePlayers=2;
            } catch (Exception e) {
                usablePlayers=1;
            }
            for (int i=0; i<probes.length; i++) if (probes[i]!=null) probes[i].close();
        }
        
        players=new Player[usablePlayers];
        logDebug("Players: "+players.length);
    }

    private synchronized void releasePlayers() {
        if (players==null) return;
        for (int i=0; i<players.length; i++) if (players[i]!=null) { players[i].close(); players[i]=null; }
        players=null;
    }
    
    /**
     * Reuses the slot: it closes the old player, builds a new one from the chunk bytes, applies
     * the volume and prefetches, so startPlayback finds the player PREFETCHED. On failure the slot
     * is left null.
     */
    private void initPlayer(int index,byte data[]) {
        if (players==null) return;
        try {
            if (players[index]!=null) players[index].close();
            players[index]=Manager.createPlayer(new ByteArrayInputStream(data),mediaType);
            players[index].addPlayerListener(this);
            players[index].realize();
            volumeControl=(VolumeControl)players[index].getControl("VolumeControl");
            applyVolume();
            players[index].prefetch();
        } catch (Exception e) {
            if (players[index]!=null) players[index].close();
            players[index]=null;
            logDebug("initPlayer: "+e);
        }
    }
    
    /**
     * At end of media or on error, the player is closed, which lets run's slot-wait loop see
     * CLOSED. Any waiter on playLock is then woken.
     */
    public final void playerUpdate(Player player,String event,Object eventData) {
        try {
            if (PlayerListener.ERROR.equals(event)) logDebug("PlayerError: "+((String)eventData));
            logDebug("Update: "+event);
            if (PlayerListener.END_OF_MEDIA.equals(event) || PlayerListener.ERROR.equals(event)) {
                player.deallocate();
                player.close();
                synchronized (playLock) { playing=false; playLock.notifyAll(); }
                logDebug("AfterNotify");
            }
        } catch (Exception e) { logDebug("playerUpdate: "+e); }
    }
    
    public final void run() {
        allocatePlayers();
        System.gc();
        // gc runs first so the free-memory reading is higher. For example, 1,000,000 free bytes
        // gives 100,000-byte chunks.
        chunkSize=(int)Runtime.getRuntime().freeMemory()/10;
        logDebug("ChunkSize: "+chunkSize);
        connection=null;
        try {
            logDebug("Running="+running);
            String proxy=MORANGE.instance.networkManager.getProxy();
            if (StringUtil.isEmpty(proxy)) {
                // With a proxy, an http URL is opened through the proxy using the original path,
                // and the host, taken from between the scheme and the next slash, is passed in
                // x-online-host.
                connection=(HttpConnection)Connector.open(url);
            } else {
                String host,scheme,path;
                if (url.startsWith("http://")) {
                    scheme="http://";
                    int i=url.indexOf('/',scheme.length());
                    host=url.substring(scheme.length(),i); path=url.substring(i);
                    // proxy form of the URL; the proxy reads the host from x-online-host
                    connection=(HttpConnection)Connector.open("http://"+proxy+path);
                    connection.setRequestProperty("x-online-host",host);
                } else connection=(HttpConnection)Connector.open(url);
            }
            logDebug("Connected");
            // getLength returns -1 when the server sends no length, so the download loop never
            // runs.
            totalLength=(int)connection.getLength();
            sizeField.setDisplayText(String.valueOf(totalLength));
            startPreparing();
            inputStream=connection.openInputStream();
            logDebug("StreamOpen");
            
            currentPlayer=-1;
            byte data[]=null,unfinished[]=null,chunk[];
            while (bytesRead<totalLength && running) {
                logDebug("BeforeReading");
                // The buffer must hold the tail carried over from the previous chunk plus a new
                // chunk; an existing buffer is reused when it is big enough.
                int bufferSize=chunkSize+(unfinished==null?0:unfinished.length),offset;
                if (data==null || data.length<bufferSize) data=new byte[bufferSize];
                
                offset=unfinished==null?0:unfinished.length;
                // New bytes land after the room reserved for the carried tail, which is copied in
                // afterwards, so length covers both.
                int length=offset+readChunk(data,offset,data.length-offset);
                
                if (unfinished!=null) { System.arraycopy(unfinished,0,data,0,unfinished.length); unfinished=null; }
                
                // For MP3, except on the last chunk, this scans backwards for a frame sync, 0xFF
                // followed by a byte whose top four bits are set. Everything from there on is held
                // back, so each chunk ends on a frame boundary.
                if (StringUtil.equals("audio/mpeg",mediaType,true) && bytesRead<totalLength) {
                    // keep everything from the last frame sync on for the next chunk
                    for (int i=data.length-2; i>=2; i--) {
                        if ((data[i]&0xFF)==0xFF && (byte)(data[i+1]&0xF0)==(byte)0xF0) {
                            unfinished=new byte[data.length-i];
                            System.arraycopy(data,i, unfinished,0, unfinished.length);
                            break;
                        }
                    }
                    if (unfinished!=null) logDebug("UnfinishedChunk: "+unfinished.length);
                }
                
                chunk=new byte[length-(unfinished==null?0:unfinished.length)];
                System.arraycopy(data,0,chunk,0,chunk.length);
                logDebug("AfterReadChunk");
                
                // Slots alternate, so with one player the index is always 0, and with two the slot
                // being filled is the one that played two chunks ago.
                int index=(currentPlayer+1)%players.length;
                // Waits until that slot is free, either closed by playerUpdate or never realized,
                // before loading the next chunk into it.
                while (running && players[index]!=null && players[index].getState()!=Player.CLOSED && players[index].getState()!=Player.UNREALIZED) { try { Thread.sleep(100); } catch (Exception e) { } }
                logDebug("BeforeInit");
                initPlayer(index,chunk);
                logDebug("AfterInit");
                synchronized (playLock) { // access to playing must also be synchronized
                    // The check and the wait are both inside the lock, so a notify arriving
                    // between them cannot be missed.
                    if (playing) try { playLock.wait(); } catch (Exception e) { }
                }
                logDebug("AfterWaitForPlayingFinish");
                // While paused, the next chunk is ready but waits here until the user presses
                // Play.
                while (running && !started) { try { Thread.sleep(100); } catch (Exception e) { } }
                logDebug("BeforeResume");
                currentPlayer=index;
                startPlayback();
                logDebug("AfterResume");
            }
            synchronized (playLock) { // the last chunk plays to its end before the players are released
                if (playing) try { playLock.wait(); } catch (Exception e) { }
            }
        } catch (Exception e) {
            logDebug("PlayerScreen.run: "+e);
            addMenu(Lang.translate("Error"),Lang.translate("Cannot play this audio clip."),1);
        }
        // Each close is tried on its own so that one failure does not skip the rest; inputStream
        // is still null when opening failed.
        running=false;
        try { inputStream.close(); } catch (Exception e) { }
        try { connection.close(); } catch (Exception e) { }
        releasePlayers();
        logDebug("ThreadEnded");
        startPreparing();
    }
	
	public final void show() {
	    super.show();
	    addMenu(Lang.translate("Reminder"),Lang.translate("May generate traffic cost. Continue?"),12);
	}
	
	public final void goBack() {
	    // running is cleared first so the worker leaves its loops, then any wait on playLock is
	    // released. The connection is closed on a separate thread so goBack returns without
	    // waiting on it.
	    running=false; releasePlayers();
	    synchronized (playLock) { playing=false; playLock.notifyAll(); } // closing the players ends no chunk
	    new Thread() { public final void run() { try { connection.close(); } catch (Exception e) {} } }.start();
	    super.goBack();
	}
	
	private void applyVolume() {
        // Example: selected index 2 sets the level to 50. Without a volume control, the level is
        // only applied when the next player is initialised.
        int index=volumeSlider.selectedIndex;
        if (index>=0 && index<volumeLevels.length && volumeControl!=null) volumeControl.setLevel(Integer.parseInt(volumeLevels[index]));
	}
	
	public final void onItemFocused(Widget item) {
	    if (item==volumeSlider) applyVolume();
	}

	public final void populateCommands(Vector commands) {
	    // The play button is offered only while the worker is active and its label has been set by
	    // a first play or pause.
	    if (!running || StringUtil.isEmpty(playButton.label)) return;
	    BaseScreen.addCommandSorted(commands,playButton);
	}
	
	/**
	 * Kind 3 leaves the screen, kind 0 on the play button toggles playback, and kind 2 starts the
	 * download thread. Every MenuCommand counts as handled, even one of another kind.
	 */
	public final boolean handleCommand(Command command) {
	    if (command instanceof MenuCommand) {
		     switch (((MenuCommand)command).kind) {
		     case 3:
		         goBack();
		         break;
		         
		     case 0:
		         if (command==playButton) { if (started) pausePlayback(); else startPlayback(); }
		         break;
		         
		     case 2:
		         (new Thread(this)).start();
		         break;
		     }
	         return true;
	    }
	    return false;
	}
}
