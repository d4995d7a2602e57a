/*
 * Gives an app an asynchronous API for a printer reached over a Bluetooth serial (SPP) link. Each
 * public fhtPr call checks and updates the state in mApiStatus, starts a worker thread and returns
 * at once. The worker reports later by posting a Message to the app's Handler, with a *_FINISHED
 * or *_PROGRESS code in what, a PRT_ result in arg1, and data in arg2 or obj. The expected order
 * is fhtPrInit, then fhtPrFind or fhtPrOpen, then print and query calls while opened, then
 * fhtPrClose and fhtPrTerm. Every device exchange goes through PrtCommMatrix, a synchronized state
 * machine fed by the sending worker, by ReadThread with each reply and by two one-second Timers;
 * the worker sends, then blocks on mWaitMatrix until the machine counts it down with
 * m_MatrixResult and m_MatrixReadBuff set. Find and open switch the radio on only if it was off,
 * and BlutoothPowerOff switches it off again only in that case.
 */
package com.ixdano.patioprinter.fhtuprt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class fhtUprt {
    public static final String VERSION = "V01L10(1.0.3)";

	/**
	 * One discovered device as delivered in the obj array of FHTPRFIND_FINISHED; the name is
	 * "unknown" when the broadcast carried none. It is an inner class, so instances need an
	 * enclosing fhtUprt.
	 */
	public class BTHPRTINFO {
		public String	szBtAddr;
		public String	szBtName;
	};

	/**
	 * Result codes returned by the public calls and carried in arg1 of every message;
	 * m_MatrixResult holds one of these, or 0 for success.
	 */
	public static final int PRT_SUCCESS				= 0;
	public static final int PRT_INVALID_PARAMETER	= 101;
	public static final int PRT_SEQUENCE_ERROR		= 103;
	public static final int PRT_PRINTER_ERROR		= 107;
	public static final int PRT_NOT_PRINTED_ERROR	= 110;
	public static final int PRT_COMMUNICATION_ERROR	= 112;
	public static final int PRT_CONNECTION_ERROR	= 113;
	public static final int PRT_BUSY_ERROR			= 114;

	/**
	 * Values placed in Message.what by SendAplHandler; FHTPRCLOSE_FINISHED is the one kind let
	 * through while closing.
	 */
	public static final int FHTPRFIND_FINISHED			= (0);
	public static final int FHTPROPEN_FINISHED			= (1);
	public static final int FHTPRCLOSE_FINISHED			= (2);
	public static final int FHTPRPRINT_PROGRESS			= (3);
	public static final int FHTPRPRINT_FINISHED			= (4);
	public static final int FHTPRCANCEL_FINISHED		= (5);
	public static final int FHTPRSENSE_FINISHED			= (6);
	public static final int FHTPRGETIMGINFO_FINISHED	= (7);
	public static final int FHTPRSETAUTOPOFF_FINISHED	= (8);
	public static final int FHTPRPRINTEX_PROGRESS		= (9);
	public static final int FHTPRPRINTEX_FINISHED		= (10);
	public static final int FHTPRGETPARAM_FINISHED		= (11);
	public static final int FHTPRGETPRTSETTING_FINISHED	= (12);

	/**
	 * Bits of the status byte kept in m_MatrixReadBuff[0] after an ACK reply; CheckPrinterStatus
	 * fails on MCU, HEADTEMP, POWERALARM, ENDOFPAPER and COVEROPEN (mask 0x37), and PrintThread
	 * uses BUSY to detect the end of printing.
	 */
	public static final int	PRT_ERRSTATUS_MCU			= 0x01;
	public static final int	PRT_ERRSTATUS_HEADTEMP		= 0x02;
	public static final int	PRT_ERRSTATUS_POWERALARM	= 0x04;
	public static final int	PRT_ERRSTATUS_BATTALARM		= 0x08;
	public static final int	PRT_ERRSTATUS_ENDOFPAPER	= 0x10;
	public static final int	PRT_ERRSTATUS_COVEROPEN		= 0x20;
	public static final int	PRT_ERRSTATUS_ERROR			= 0x40;
	public static final int	PRT_ERRSTATUS_BUSY			= 0x80;

	/**
	 * Values for prtcomp; ENABLE makes PrintThread poll after EOT until the BUSY bit has been seen
	 * and has cleared again.
	 */
	public static final int	PRT_DISABLE_COMPLETE		= 0;
	public static final int	PRT_ENABLE_COMPLETE			= 1;

	/**
	 * The only values fhtPrSetAutoPOff accepts; the chosen one is written unchanged as one byte at
	 * FF_POS_POFF.
	 */
	public static final int	PRT_AUTOPOFF_NON			= 0;
	public static final int	PRT_AUTOPOFF_1MIN			= 1;
	public static final int	PRT_AUTOPOFF_3MIN			= 2;
	public static final int	PRT_AUTOPOFF_5MIN			= 3;


	/**
	 * Public states returned by fhtPrGetStatus. The code also stores several of them straight into
	 * mApiStatus; they share numbers with the APISTATUS_ values, for example STATUS_OPENED and
	 * APISTATUS_OPENED are both 4.
	 */
	public static final int	STATUS_NOINIT		= 0;
	public static final int	STATUS_CLOSED		= 1;
	public static final int	STATUS_FINDING		= 2;
	public static final int	STATUS_OPENING		= 3;
	public static final int	STATUS_OPENED		= 4;
	public static final int	STATUS_PROCESSING   = 5;
	public static final int	STATUS_CLOSING	    = 6;

	//internal 状態定義
	private static final int APISTATUS_NOINIT 		= 0;
	/**
	 * Busy values: PRINTING is set by both print calls and is the only state fhtPrCancel accepts,
	 * PROCESSING by the sense, image-info, auto power-off, parameter and setting calls, CLOSING by
	 * fhtPrClose.
	 */
	private static final int APISTATUS_INITED  		= 1;
	private static final int APISTATUS_FINDING 		= 2;
	private static final int APISTATUS_OPENING 		= 3;
	private static final int APISTATUS_OPENED  		= 4;
	private static final int APISTATUS_CLOSING 		= 5;
	private static final int APISTATUS_PRINTING 	= 6;
	private static final int APISTATUS_PROCESSING 	= 7;

	/**
	 * Returned by the power and find helpers when their latch wait is interrupted; the caller then
	 * sets STATUS_CLOSED and sends no message.
	 */
	private static final int INTERRUPTED_BREAK 			= 100; //スレッド停止による処理中断


	private static final UUID MY_UUID_INSECURE = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"); //SPP用固定値(変更不可)

	/**
	 * Payload length of the auto power-off frame: its 59 bytes are 4 header bytes, these 53
	 * payload bytes and 2 CRC bytes.
	 */
	private static final int FF_LEN					= 53;  // (3+6+41+3)
	private static final int HEAD_NUM				= 4;  // SOH T H L
	private static final int CRC_NUM				= 2;  // CRC
	private static final int BTH_NUM				= 6;  // BRID Address
	private static final int CLASS_NUM				= 3;  // Class Code
	private static final int DEVICE_NUM				= 41; // Device Information
	private static final int IMG_NUM				= 32; // Imege Infomation
	private static final int MONIT_NUM				= 2;  // auto monitor request
	private static final int POFF_NUM				= 1;  // auto power off time


	/**
	 * Offsets into the auto power-off frame: BTH 4, CLASS 10, DEVICE 13, TIME 54, POFF 56, so the
	 * CRC lands at 57 and 58.
	 */
	private static final int FF_POS_BTH				= HEAD_NUM;
	private static final int FF_POS_CLASS			= HEAD_NUM+BTH_NUM;
	private static final int FF_POS_DEVICE			= HEAD_NUM+BTH_NUM+CLASS_NUM;
	private static final int FF_POS_TIME			= HEAD_NUM+BTH_NUM+CLASS_NUM+DEVICE_NUM;
	private static final int FF_POS_POFF			= FF_POS_TIME+MONIT_NUM;


	private Context mAppContext             = null; //アプリのコンテキスト
	/**
	 * fhtPrTerm sets this to null, after which SendAplHandler drops every message.
	 */
	private Handler mAppHandler             = null; //アプリへのメッセージ送信ハンドラ


	//BT関連
	private boolean mIsPreBtOn = false; //BT電源状態ワーク
	/**
	 * Read by PrintThread before each block; cleared when a print starts and set only by
	 * CancelThread.
	 */
	private boolean mIsCancel = false; //印刷キャンセルフラグ
	/**
	 * Set by fhtPrTerm when not closed; it lets fhtPrClose stop a running find or open and makes
	 * CloseThread end in STATUS_NOINIT without a message. Only fhtPrInit clears it.
	 */
	private boolean mIsTerminating = false;
	/**
	 * Set by fhtPrClose; SendAplHandler passes FHTPRCLOSE_FINISHED only while this is true.
	 * Cleared by fhtPrInit.
	 */
	private boolean mIsClosed = false;
	/**
	 * Set when fhtPrClose refuses with PRT_BUSY_ERROR during find or open; SendAplHandler then
	 * drops the next find or open completion once and clears it.
	 */
	private boolean mIsCloseRefused = false;

	/**
	 * Null on hardware without Bluetooth, which fhtPrFind and fhtPrOpen check before starting a
	 * thread.
	 */
	private final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter(); //BTアダプター
	private BluetoothDevice mBluetoothDevice         = null; //接続したBTデバイス
	private BluetoothSocket mBluetoothSocket         = null; //BTソケット
	private InputStream     mInputStream             = null; //BT入力ストリーム
	private OutputStream    mOutStream               = null; //BT出力ストリーム
	/**
	 * Byte count of the reply now being processed; ReadThread sets it before feeding the machine
	 * and zeroes it afterwards, and Matrix_2BI reads it on NAK.
	 */
	private int             mReadSize                = 0; //受信サイズ
	/**
	 * The name and address lists are parallel: index i of one belongs to index i of the other.
	 * mReceiver fills them during BlutoothFind, which clears them first.
	 */
	private ArrayList<String> mBtNameList            = new ArrayList<String>(); //検出したBTデバイス名リスト
	private ArrayList<String> mBtAddrList            = new ArrayList<String>(); //検出したBTデバイスアドレスリスト
	/**
	 * Written by API calls under the object lock and by worker threads without it; SendAplHandler
	 * reads it to filter messages.
	 */
	private int                mApiStatus 			 = APISTATUS_NOINIT; // 状態保持
	//別スレッド起動用ワーク
	private FindThread mFindThread               = null; //thread取消用
	private OpenThread mOpenThread               = null; //スレッド取消用変数
	private CloseThread mCloseThread             = null; //スレッド取消用変数
	private PrintThread mPrintThread             = null; //スレッド取消用変数
	private CancelThread mCancelThread           = null;
	private GetImgInfoThread mGetImgInfoThread   = null;
	private SetAutoPOffThread mSetAutoPOffThread = null;
	private SenseThread mSenseThread             = null; //スレッド取消用変数
	private GetParamThread mGetParamThread       = null; //スレッド取消用変数
	private GetPrtSettingThread mGetPrtSettingThread = null; //スレッド取消用変数
	private ReadThread mReadThread               = null; //スレッド取消用変数

	/**
	 * Non-null only while a power helper waits; mReceiver counts it down on STATE_ON or STATE_OFF.
	 */
	private CountDownLatch mWaitBtChg            = null; //スレッド同期用
	/**
	 * Non-null only during BlutoothFind; mReceiver counts it down when discovery finishes or the
	 * adapter turns on or off.
	 */
	private CountDownLatch mWaitBtFound          = null; //スレッド同期用

	/**
	 * Event codes for PrtCommMatrix: C, SOH, EOT, ENQ, SYN and DLE start an exchange and are also
	 * the first byte sent; Trs, Teq and Rcv are internal events from the response timer, the
	 * prompt timer and ReadThread.
	 */
	static final int Cmd_C   			= 0x43;
	static final int Cmd_SOH   			= 0x01;
	static final int Cmd_EOT   			= 0x04;
	static final int Cmd_ENQ  			= 0x05;
	static final int Cmd_SYN   			= 0x16;
	static final int Cmd_DLE   			= 0x10;
	static final int Cmd_Trs   			= 0x40;
	static final int Cmd_Teq   			= 0x41;
	static final int Cmd_Rcv   			= 0x50;
    /**
     * Compared with the first byte of each reply.
     */
    static final int Res_ACK          	= 0x06;
    static final int Res_NAK          	= 0x15;
    static final int Res_WACK         	= 0x3F;
    static final int Res_SOH_OK         = 0x01;
    /**
     * The (byte) casts make SOH_NG and ERROR the negative ints -127 and -128, which is what a byte
     * of 0x81 or 0x80 sign-extends to when compared; SOH_NG is substituted by ReadThread when an
     * SOH reply fails its CRC.
     */
    static final int Res_SOH_NG        	= (byte)0x81;
    static final int Res_DLE           	= 0x10;
    static final int Res_CAN           	= 0x18;
    /**
     * ReadThread puts this into buffer[0] when a read throws.
     */
    static final int Res_ERROR          = (byte)0x80;
	static final int TimeoutCount 		= 1000;


    /**
     * The adapter field is fetched at construction; every other member starts closed and empty.
     */
    public fhtUprt() {
    	mApiStatus = STATUS_NOINIT;
    	mIsCancel      = false;
    	mBtNameList.clear();
    	mBtAddrList.clear();
    }

    /**
     * Allowed only in STATUS_NOINIT, that is before fhtPrInit or after termination has completed.
     */
    public int logEnable(boolean isEnable)
    {
    	if( mApiStatus != STATUS_NOINIT ) {
			return PRT_SEQUENCE_ERROR;
		}
    	SdcardLog.setLogEnable( isEnable );
    	return PRT_SUCCESS;
    }
    public int logLocalStrage(Context appContext, boolean isLocalStrage)
    {
    	if( mApiStatus != STATUS_NOINIT ) {
			return PRT_SEQUENCE_ERROR;
		}
    	SdcardLog.setLocalStrageMode( appContext, isLocalStrage );
    	// ErrorReporter chooses the crash log's folder by this preference.
    	PreferenceManager.getDefaultSharedPreferences( appContext ).edit().putBoolean( "LogLocalStrage", isLocalStrage ).apply();
    	return PRT_SUCCESS;
    }

    /**
     * SdcardLog.setup and the version log run before the state check, so they run even when the
     * call is refused. On success the state moves from STATUS_NOINIT to STATUS_CLOSED.
     */
    public int fhtPrInit(Context appContext, Handler appHandler) {
    	SdcardLog.setup( appContext );
    	SdcardLog.addLog(VERSION);
    	SdcardLog.addLog("in");
    	// A second init without fhtPrTerm is refused.
    	if( mApiStatus != STATUS_NOINIT ) {
    		SdcardLog.addLog("out PRT_SEQUENCE_ERROR");
    		return PRT_SEQUENCE_ERROR;
    	}
    	if ( appContext == null) {
    		SdcardLog.addLog("out PRT_INVALID_PARAMETER");
    		return PRT_INVALID_PARAMETER;
    		}
    	if ( appHandler == null) {
    		SdcardLog.addLog("out PRT_INVALID_PARAMETER");
       		return PRT_INVALID_PARAMETER;
    		}

    	mAppContext = appContext;
    	mAppHandler = appHandler;

    	ErrorReporter.setup( appContext ); // 有効化

    	// The three close flags are cleared here, so an object that was terminated starts clean.
    	mApiStatus = STATUS_CLOSED;
    	mIsClosed  = false;
    	mIsTerminating = false;
    	mIsCloseRefused = false;

    	SdcardLog.addLog("out PRT_SUCCESS");
    	return PRT_SUCCESS;
    }

    /**
     * Returns at once; from any state but closed the CloseThread started by fhtPrClose finishes
     * the job and sets STATUS_NOINIT. If a close is already running, fhtPrClose returns
     * PRT_SEQUENCE_ERROR but that running CloseThread sees mIsTerminating and still ends in
     * STATUS_NOINIT.
     */
    public int fhtPrTerm() {
    	SdcardLog.addLog("in");
    	if ( mApiStatus == STATUS_NOINIT  || mIsTerminating ) {
    		SdcardLog.addLog("out PRT_SEQUENCE_ERROR");
    		return PRT_SEQUENCE_ERROR;
    	}
    	// メッセージの送信を停止する。
    	mAppHandler = null;

    	// Only when already closed does termination complete synchronously.
    	if(mApiStatus == STATUS_CLOSED ) { // STATUS_CLOSED時のみ、ステータスを更新する
    		//終了準備OK
    		mApiStatus = STATUS_NOINIT;
    	} else {
        	// Must be set before fhtPrClose so it bypasses the busy refusal for find and open.
        	mIsTerminating = true;
        	fhtPrClose(); // その他のステータスの場合は、Close処理に含まれるTermで、終了する。
    	}
    	SdcardLog.addLog("out PRT_SUCCESS");
    	return PRT_SUCCESS;
    }

    /**
     * Synchronized with the other public calls, so two starts cannot both pass the state check.
     */
    public synchronized int fhtPrFind() {
    	SdcardLog.addLog("fhtPrFind in");
    	if(mApiStatus != STATUS_CLOSED ) {
    		SdcardLog.addLog("out PRT_SEQUENCE_ERROR");
    		return PRT_SEQUENCE_ERROR;
    	}

    	//BTアダプター非搭載時
    	if ( mBluetoothAdapter == null ) {
    		SdcardLog.addLog("out PRT_CONNECTION_ERROR");
    		return PRT_CONNECTION_ERROR;
    	}
    	// Remembered so FindThread powers the radio on only if needed and BlutoothPowerOff leaves
    	// a radio that was already on untouched.
    	mIsPreBtOn = mBluetoothAdapter.isEnabled();
    	SdcardLog.addLog("BT Pow = " + String.valueOf(mIsPreBtOn) );

    	// STATUS_FINDING has the same number as APISTATUS_FINDING.
    	mApiStatus = STATUS_FINDING;
    	mFindThread = new FindThread();
    	mFindThread.start();

    	SdcardLog.addLog("out PRT_SUCCESS");
    	return PRT_SUCCESS;
    }

    /**
     * Powers the radio on if needed, runs discovery, powers it off if it was off, then reports the
     * collected devices; arg2 is the device count.
     */
    private class FindThread extends Thread {
        @Override
        public void run() {
        	int iResult = 0;

        	SdcardLog.addLog("  FindThread in");
        	// Sent on errors and when nothing is found, so obj of FHTPRFIND_FINISHED is never null
        	// and holds at least one entry; arg2 is 0 then.
        	BTHPRTINFO []zeroinfo = new BTHPRTINFO[1];
        	zeroinfo[0] = new BTHPRTINFO();
        	zeroinfo[0].szBtAddr = "";
        	zeroinfo[0].szBtName = "";

        	//Bluetoothカード電源投入
        	if(!mIsPreBtOn)
        	{
			   	iResult = BlutoothPowerOn();
			   	// An interrupt comes from CloseThread cancelling this thread; no message is sent,
			   	// and CloseThread sets the final state itself.
			   	if (iResult == INTERRUPTED_BREAK) {
			   		BlutoothPowerOff();
			   		mApiStatus = STATUS_CLOSED;
	        		SdcardLog.addLog("  FindThread out INTERRUPTED_BREAK");
			   		return;
			   	}
			   	else if (iResult == PRT_CONNECTION_ERROR)	{
			   		BlutoothPowerOff();
			   		mApiStatus = STATUS_CLOSED;
	        		SendAplHandler(FHTPRFIND_FINISHED,PRT_CONNECTION_ERROR,0,zeroinfo);
		    		SdcardLog.addLog("  FindThread out PRT_CONNECTION_ERROR");
			   	    return;
			    }
        	}

        	//Bluetooth検索
		    iResult = BlutoothFind();
		    // The radio is not switched off here; CloseThread calls BlutoothPowerOff after joining
		    // this thread.
		    if (iResult == INTERRUPTED_BREAK) {
			   	mApiStatus = STATUS_CLOSED;
	    		SdcardLog.addLog("  FindThread out INTERRUPTED_BREAK");
			   	return;
		    }
		    else if (iResult == PRT_CONNECTION_ERROR)	{
		   		BlutoothPowerOff();
		   		mApiStatus = STATUS_CLOSED;
	    		SendAplHandler(FHTPRFIND_FINISHED,PRT_CONNECTION_ERROR,0,zeroinfo);
	    		SdcardLog.addLog("  FindThread out PRT_CONNECTION_ERROR");
		   	    return;
		    }

	    	//Bluetoothカード電源遮断
		    iResult = BlutoothPowerOff();
		    if (iResult == INTERRUPTED_BREAK) {
			   	mApiStatus = STATUS_CLOSED;
	    		SdcardLog.addLog("  FindThread out INTERRUPTED_BREAK");
			   	return;
		    }
		    else if (iResult == PRT_CONNECTION_ERROR)	{
		   		mApiStatus = STATUS_CLOSED;
	    		SendAplHandler(FHTPRFIND_FINISHED,PRT_CONNECTION_ERROR,0,zeroinfo);
	    		SdcardLog.addLog("  FindThread out PRT_CONNECTION_ERROR");
		   	    return;
		    }
		    // Both lists grow together in mReceiver, so their sizes match here.
		    if(mBtAddrList.size() > 0 ){
		    	BTHPRTINFO []info = new BTHPRTINFO[mBtAddrList.size()];
		    	for(int cnt = 0; cnt < mBtAddrList.size() ; cnt ++ ){
		    		info[cnt] = new BTHPRTINFO();
		    		info[cnt].szBtAddr = mBtAddrList.get(cnt);
		    		info[cnt].szBtName = mBtNameList.get(cnt);
		        	SdcardLog.addLog("  FindThread info["+String.valueOf(cnt) + "] "+ info[cnt].szBtAddr + " " + info[cnt].szBtName);
		    	}
		    	// The state is back to closed before the message is sent, so the app's handler may
		    	// call fhtPrOpen at once.
		    	mApiStatus = STATUS_CLOSED;
		    	SendAplHandler(FHTPRFIND_FINISHED,PRT_SUCCESS,mBtAddrList.size(),info);
		    }
		    else{
		    	mApiStatus = STATUS_CLOSED;
		    	SendAplHandler(FHTPRFIND_FINISHED,PRT_SUCCESS,0,zeroinfo);
		    }
	    	SdcardLog.addLog("  FindThread out PRT_SUCCESS");
        }
        /**
         * Interrupting makes a pending latch await in the helpers throw, and the helper returns
         * INTERRUPTED_BREAK.
         */
        public void cancel() {
            interrupt();
        }
    }

    /**
     * The address must be 17 characters, the length of a colon-separated six-byte address; other
     * format errors show later, when getRemoteDevice throws and the open reports
     * PRT_CONNECTION_ERROR.
     */
    public synchronized int fhtPrOpen(String btaddrStr) {
    	SdcardLog.addLog("in " + btaddrStr);
    	if(mApiStatus != STATUS_CLOSED )
    	{
    		SdcardLog.addLog("out PRT_SEQUENCE_ERROR");
    		return PRT_SEQUENCE_ERROR;
    	}
    	if ( btaddrStr == null ) {
    		SdcardLog.addLog("out PRT_INVALID_PARAMETER");
    		return PRT_INVALID_PARAMETER;
    	}
    	if ( btaddrStr.length() != 17 ) {
    		SdcardLog.addLog("out PRT_INVALID_PARAMETER");
    		return PRT_INVALID_PARAMETER;
    	}
    	//BTアダプター非搭載時
    	if ( mBluetoothAdapter == null ) {
    		SdcardLog.addLog("out PRT_CONNECTION_ERROR");
    		return PRT_CONNECTION_ERROR;
    	}

    	// As in fhtPrFind, decides whether the radio is switched back off on failure and close.
    	mIsPreBtOn = mBluetoothAdapter.isEnabled();
    	SdcardLog.addLog("BT Pow = " + String.valueOf(mIsPreBtOn) );

    	mApiStatus = STATUS_OPENING;
    	mOpenThread = new OpenThread(btaddrStr);
    	mOpenThread.start();

    	SdcardLog.addLog("out PRT_SUCCESS");
    	return PRT_SUCCESS;
    }

    /**
     * Powers on if needed, connects the socket, starts ReadThread and confirms the link with one
     * ENQ exchange before reporting FHTPROPEN_FINISHED.
     */
    private class OpenThread extends Thread {
    	private String  mmBtaddrStr;

    	private OpenThread(String btaddrStr) {
    		mmBtaddrStr = btaddrStr;
    	}

        @Override
        public void run() {
        	int iResult = 0;

        	SdcardLog.addLog("  OpenThread in");

        	//Bluetoothカード電源投入
        	if(!mIsPreBtOn)
        	{
		   		iResult = BlutoothPowerOn();
		   		if (iResult == INTERRUPTED_BREAK) {
		   			BlutoothPowerOff();
		   			mApiStatus = STATUS_CLOSED;
		        	SdcardLog.addLog("  OpenThread out INTERRUPTED_BREAK");
		   			return;
		   		}
		   		else if (iResult == PRT_CONNECTION_ERROR)	{
		   			BlutoothPowerOff();
		   			mApiStatus = STATUS_CLOSED;
		        	SendAplHandler(FHTPROPEN_FINISHED,PRT_CONNECTION_ERROR,0,null);
		        	SdcardLog.addLog("  OpenThread out PRT_CONNECTION_ERROR");
		   	        return;
		   		}
        	}
       		boolean bConnectRet = false;

       		// Makes up to three connect attempts and sets mInputStream and mOutStream on success.
       		bConnectRet = BluetoothConnect(mmBtaddrStr);

       		if (bConnectRet == false)
    		{
    			BlutoothPowerOff();
    			mApiStatus = STATUS_CLOSED;
        		SendAplHandler(FHTPROPEN_FINISHED,PRT_CONNECTION_ERROR,0,null);
    	        SdcardLog.addLog("  OpenThread out PRT_CONNECTION_ERROR");
        		return;
    		}

			// Resets the machine to state 1 with zeroed counters; this is the only reset, so a
			// machine that ended in state 5 stays there until the next open.
			InitPrtCommMatrix();

			// The reader must be running before ENQ is sent, since replies reach the machine only
			// through it.
			mReadThread = new ReadThread();
			mReadThread.start();

			byte[] ENQ;
			ENQ = new byte[1];
			ENQ[0] = Cmd_ENQ;

			//ENQ送信
			mWaitMatrix = new CountDownLatch(1);
			// The latch must be in mWaitMatrix before this call because the machine may count it
			// down from ReadThread before await is reached.
			PrtCommMatrix(ENQ[0],ENQ);

			try {
				// No timeout: the machine's retry counters end the exchange with a result, and
				// cancel from CloseThread ends it by interrupt.
				mWaitMatrix.await();
		    } catch (InterruptedException e) {
		    	//エラー応答で必ずカウントダウンされるのでダミーとする
	    		return;
		    }


		    // On failure this thread tears down the reader and timers itself, since no close is
		    // pending for a failed open.
		    if(m_MatrixResult != 0)
		    {
		    	// Cancel closes the socket, the blocked read throws, and the reader feeds
		    	// Res_ERROR and exits, so the join returns.
		    	if ( mReadThread != null ) {
		    		mReadThread.cancel();
		    		try {
		    			mReadThread.join();
		    		} catch (InterruptedException e) {
		    			SdcardLog.addLog("  OpenThread ReadThread.join fail");
		    		}
		    		mReadThread = null;
		    	}
		    	StopResponseTimer();
		    	StopTokusokuTimer();
		    	BlutoothPowerOff();
		    	mApiStatus = STATUS_CLOSED;
        		SendAplHandler(FHTPROPEN_FINISHED,PRT_CONNECTION_ERROR,0,null);
        		SdcardLog.addLog("  OpenThread out PRT_CONNECTION_ERROR");
		    	return;
		    }

			// STATUS_OPENED is set before the message so the app may print from its handler.
			mApiStatus = STATUS_OPENED;
    		SendAplHandler(FHTPROPEN_FINISHED,PRT_SUCCESS,0,null);
    		SdcardLog.addLog("  OpenThread out PRT_SUCCESS");
        }
        public void cancel() {
            interrupt();
        }
    }

    /**
     * Valid while opened or busy; during find or open only when fhtPrTerm calls it.
     */
    public synchronized int fhtPrClose() {
    	SdcardLog.addLog("in");
    	// Find and open are not stopped here, except for fhtPrTerm, whose CloseThread interrupts
    	// them. Their completion message is not sent, and PRT_BUSY_ERROR is returned.
    	if( ( mApiStatus == STATUS_FINDING || mApiStatus == STATUS_OPENING ) && !mIsTerminating )
    	{
    		mIsCloseRefused = true;
    		SdcardLog.addLog("out PRT_BUSY");
    		return PRT_BUSY_ERROR;
    	}
    	// APISTATUS_CLOSING is the value this method sets below, so a second close while one runs
    	// is refused.
    	if(mApiStatus == STATUS_NOINIT || mApiStatus == STATUS_CLOSED || mApiStatus == APISTATUS_CLOSING )
    	{
    		SdcardLog.addLog("out PRT_SEQUENCE_ERROR");
    		return PRT_SEQUENCE_ERROR;
    	}

    	// While CLOSING, SendAplHandler drops all messages but FHTPRCLOSE_FINISHED, so the workers
    	// cancelled below report nothing.
    	mApiStatus = APISTATUS_CLOSING;
    	mIsClosed = true;
    	mCloseThread = new CloseThread();
    	mCloseThread.start();

    	SdcardLog.addLog("out PRT_SUCCESS");
    	return PRT_SUCCESS;
    }
    /**
     * Stops find and open first, then the reader (closing the socket), then the timers, then every
     * other worker, and finally restores the radio.
     */
    private class CloseThread extends Thread {
        @Override
        public void run() {
    	SdcardLog.addLog("  CloseThread in");
	    	// Find and open, which fhtPrTerm may stop, are stopped first, so that a reader that open
	    	// starts is stopped below.
	    	if ( mFindThread != null ) {
	    		mFindThread.cancel();
	    		try {
					mFindThread.join();
				} catch (InterruptedException e) {
	    			SdcardLog.addLog("  CloseThread FindThread.join fail");
				}
	    		mFindThread = null;
	    	}

	    	if ( mOpenThread != null ) {
	    		mOpenThread.cancel();
	    		try {
					mOpenThread.join();
				} catch (InterruptedException e) {
	    			SdcardLog.addLog("  CloseThread OpenThread.join fail");
				}
	    		mOpenThread = null;
	    	}

        	// Closing the socket here stops new replies from reaching the machine before the
        	// workers are interrupted.
        	if ( mReadThread != null ) {
        		mReadThread.cancel();
        		try {
					mReadThread.join();
				} catch (InterruptedException e) {
	    			SdcardLog.addLog("  CloseThread ReadThread.join fail");
				}
        		mReadThread = null;
        	}

        	// Stopped after the reader so no timeout fires a resend or prompt while the machine is
        	// torn down.
        	StopResponseTimer();
        	StopTokusokuTimer();

	    	if ( mPrintThread != null ) {
	    		mPrintThread.cancel();
	    		try {
					mPrintThread.join();
				} catch (InterruptedException e) {
	    			SdcardLog.addLog("  CloseThread PrintThread.join fail");
				}
	    		mPrintThread = null;
	    	}


	    	if ( mCancelThread != null ) {
	    		mCancelThread.cancel();
	    		try {
	    			mCancelThread.join();
				} catch (InterruptedException e) {
	    			SdcardLog.addLog("  CloseThread CancelThread.join fail");
				}
	    		mCancelThread = null;
	    	}

	    	if ( mGetImgInfoThread != null ) {
	    		mGetImgInfoThread.cancel();
	    		try {
	    			mGetImgInfoThread.join();
				} catch (InterruptedException e) {
	    			SdcardLog.addLog("  CloseThread GetImgInfoThread.join fail");
				}
	    		mGetImgInfoThread = null;
	    	}

	    	if ( mSetAutoPOffThread != null ) {
	    		mSetAutoPOffThread.cancel();
	    		try {
	    			mSetAutoPOffThread.join();
				} catch (InterruptedException e) {
	    			SdcardLog.addLog("  CloseThread SetAutoPOffThread.join fail");
				}
	    		mSetAutoPOffThread = null;
	    	}

	    	if ( mSenseThread != null ) {
	    		mSenseThread.cancel();
	    		try {
	    			mSenseThread.join();
				} catch (InterruptedException e) {
	    			SdcardLog.addLog("  CloseThread SenseThread.join fail");
				}
	    		mSenseThread = null;
	    	}

	    	if ( mGetParamThread != null ) {
	    		mGetParamThread.cancel();
	    		try {
	    			mGetParamThread.join();
				} catch (InterruptedException e) {
	    			SdcardLog.addLog("  CloseThread GetParamThread.join fail");
				}
	    		mGetParamThread = null;
	    	}

	    	if ( mGetPrtSettingThread != null ) {
	    		mGetPrtSettingThread.cancel();
	    		try {
	    			mGetPrtSettingThread.join();
				} catch (InterruptedException e) {
	    			SdcardLog.addLog("  CloseThread mGetPrtSettingThread.join fail");
				}
	    		mGetPrtSettingThread = null;
	    	}

	    	// Switches the radio off only when it was off before the find or open that turned it
	    	// on.
	    	BlutoothPowerOff();
	    	// The socket was closed by ReadThread.cancel if a reader ran; the next open creates
	    	// new objects.
	    	mBluetoothSocket = null;
	    	mBluetoothDevice = null;

	    	// On termination the handler is already null, so no message could be delivered anyway.
	    	if ( mIsTerminating ) { // 終了指示がある場合は、ステータスを未初期化に戻す。
	    		mApiStatus = STATUS_NOINIT;
	    	} else { // 通常時のみ、CloseMethodを通知する。
		        // CLOSED is set before the message so the app can start a new find or open from
		        // its handler.
		        mApiStatus = STATUS_CLOSED;
	    		SendAplHandler(FHTPRCLOSE_FINISHED,PRT_SUCCESS,0,null);
	    	}

	    	SdcardLog.addLog("  CloseThread out PRT_SUCCESS");
        }
    }

	/**
	 * Sends data in blocks of up to 255 bytes; progress comes as FHTPRPRINT_PROGRESS and the
	 * result as FHTPRPRINT_FINISHED.
	 */
	public synchronized int fhtPrPrint(byte[] data, int prtcomp) {
		SdcardLog.addLog("in");
		if( mApiStatus != STATUS_OPENED )
		{
    		SdcardLog.addLog("out PRT_SEQUENCE_ERROR");
			return PRT_SEQUENCE_ERROR;
		}
		if( data == null ) {
    		SdcardLog.addLog("out PRT_INVALID_PARAMETER");
			return PRT_INVALID_PARAMETER;
		}
		if( PRT_DISABLE_COMPLETE != prtcomp && PRT_ENABLE_COMPLETE != prtcomp) {
    		SdcardLog.addLog("out PRT_INVALID_PARAMETER");
			return PRT_INVALID_PARAMETER;
		}
		if (mApiStatus != STATUS_OPENED) {
    		SdcardLog.addLog("out PRT_SEQUENCE_ERROR");
			return PRT_SEQUENCE_ERROR;
		}
		// APISTATUS_PRINTING is the state fhtPrCancel requires.
		mApiStatus = APISTATUS_PRINTING;
        
		mIsCancel = false;
    	// The thread clones data, so the caller may reuse its array once this returns.
    	mPrintThread = new PrintThread(data, prtcomp, false);
    	mPrintThread.start();

		SdcardLog.addLog("out PRT_SUCCESS");
		return PRT_SUCCESS;
	}
    /**
     * Runs one print job: a C exchange whose ACK carries a status byte, then one SOH frame per
     * block, then EOT, each checked for transport errors and printer status bits; with
     * PRT_ENABLE_COMPLETE it then polls with EOT until printing ends.
     */
    private class PrintThread extends Thread {

    	private byte[] mmData;
    	private int mmPrtComp;
    	private boolean mmIsMode1024;

    	private PrintThread(byte[] data,int prtcomp, boolean IsMode1024) {
    		mmData = data.clone();
    		mmPrtComp = prtcomp;
    		mmIsMode1024 = IsMode1024;
    	}

        @Override
        public void run() {
    		byte[] cmd;
    		int pos;
    		int Total = 0;
    		byte cnt = 0;
    		int brocksize = 0;
    		int msgFinish = 0;
    		int msgProgress = 0;

    		SdcardLog.addLog("  PrintThread in");
    		// The 1024 mode is chosen only by fhtPrPrintEx and uses the EX message codes.
    		if ( mmIsMode1024 ) {
    			brocksize   = 1024;
        		msgFinish = FHTPRPRINTEX_FINISHED;
        		msgProgress = FHTPRPRINTEX_PROGRESS;
    		} else {
    			brocksize   = 255;
        		msgFinish = FHTPRPRINT_FINISHED;
        		msgProgress = FHTPRPRINT_PROGRESS;
    		}

    		// Block count rounds up: 600 bytes in 255 mode give 600 / 255 = 2 with remainder 90,
    		// so 3 blocks of 255, 255 and 90. Empty data gives 0, and only C and EOT are sent.
    		Total = mmData.length / brocksize;

    		if ( mmData.length % brocksize > 0 ) {
    			Total++;
    		}

			// One byte, 0x43, equal to Cmd_C, under any ASCII-compatible default charset.
			byte[] SEL_C  = "C".getBytes();

			//画像送信指示送信
        	mWaitMatrix = new CountDownLatch(1);
			PrtCommMatrix(SEL_C[0],SEL_C);
			try {
				mWaitMatrix.await();
		    } catch (InterruptedException e) {
	    		//エラー応答で必ずカウントダウンされるのでダミーとする
	    		return;
		    }

			if(m_MatrixResult != 0 )
			{
		    	mApiStatus = STATUS_OPENED;
	    		SendAplHandler(msgFinish,m_MatrixResult,0,null);
	    		SdcardLog.addLog("  PrintThread out " + String.valueOf(m_MatrixResult));
	    		return;
			}

			if(m_MatrixResult == 0)
			{
				// After an ACK, m_MatrixReadBuff[0] holds the second reply byte, the printer
				// status.
				if(CheckPrinterStatus(m_MatrixReadBuff[0]) != 0)
			    {
					mApiStatus = STATUS_OPENED;
		    		// arg2 carries the status byte as 0 to 255 so the app can test the
		    		// PRT_ERRSTATUS_ bits.
		    		SendAplHandler(msgFinish,PRT_PRINTER_ERROR,m_MatrixReadBuff[0]&0xFF,null);
		    		SdcardLog.addLog("  PrintThread out PRT_PRINTER_ERROR");
		    		return;
			    }
			}

    		for ( pos = 0; pos < mmData.length;  )
    		{
            	// arg1 is the 1-based block about to be sent and arg2 the total: in 255 mode at
            	// pos 510 of 600 bytes this reports 3 of 3. It is sent before the cancel check, so
            	// a cancelled job reports the block it stops at.
            	SendAplHandler(msgProgress,pos/brocksize+1,Total,null);
    			// A cancel leaves the loop but still ends the transfer with EOT and the usual
    			// completion steps and result.
    			if(mIsCancel == true){
    				break;
    		    }

    			int left = 0;
    			left = mmData.length - pos;
    			if ( left > brocksize ) {
    				left = brocksize;
    			}
    			cmd = null;
    			// 1024-mode frame: SOH, DLE, counter, length high, length low, data, CRC. For left
    			// = 1024 the frame is 1031 bytes, the CRC covers bytes 2 to 1028 and is stored at
    			// 1029 and 1030.
    			if ( mmIsMode1024 ) {
    				cmd = new byte[left + 7];
    				cmd[0] = Cmd_SOH;
    				cmd[1] = Cmd_DLE;
    				// The byte counter runs 1, 2, ... and wraps from 0xFF to 0x00 after 255
    				// blocks.
    				cnt++;
    				cmd[2] = cnt;
    				cmd[3] = (byte)((left>>8)&0xff);
    				cmd[4] = (byte)((left)&0xff);
    				System.arraycopy(mmData, pos, cmd, 5, left);
    				AddCRC16(cmd,2,left+3);
    			} else {
    				// 255-mode frame: SOH, 0x00, counter, one length byte, data, CRC over bytes 2
    				// to left+3; for left = 255 the frame is 261 bytes with the length byte 0xFF.
    				cmd = new byte[left + 6];
    				cmd[0] = Cmd_SOH;
    				cmd[1] = 0x00;
    				cnt++;
    				cmd[2] = cnt;
    				cmd[3] = (byte)((left)&0xff);
    				System.arraycopy(mmData, pos, cmd, 4, left);
    				AddCRC16(cmd,2,left+2);
    			}

	        	mWaitMatrix = new CountDownLatch(1);
				// Every start command passes its first byte as the event, so SOH frames take the
				// SOH paths of the machine, including the WACK prompt cycle.
				PrtCommMatrix(cmd[0],cmd);
				try {
					mWaitMatrix.await();
			    } catch (InterruptedException e) {
		    		//エラー応答で必ずカウントダウンされるのでダミーとする
		    		return;
			    }

				if(m_MatrixResult != 0 )
				{
			    	mApiStatus = STATUS_OPENED;
		    		SendAplHandler(msgFinish,m_MatrixResult,0,null);
		    		SdcardLog.addLog("  PrintThread out " + String.valueOf(m_MatrixResult));
		    		return;
				}
				if(m_MatrixResult == 0)
				{
					if(CheckPrinterStatus(m_MatrixReadBuff[0]) != 0)
			    	{
						mApiStatus = STATUS_OPENED;
		    			SendAplHandler(msgFinish,PRT_PRINTER_ERROR,m_MatrixReadBuff[0]&0xFF,null);
		    			SdcardLog.addLog("  PrintThread out PRT_PRINTER_ERROR");
		    			return;
			    	}
				}
				// Advances only after the block's ACK passed both checks, so a failed block ends
				// the job instead of being skipped.
				pos += left;
    		}

			byte[] EOT;
			EOT = new byte[1];
			EOT[0] = Cmd_EOT;

			//EOT送信
        	mWaitMatrix = new CountDownLatch(1);
			// EOT ends the data transfer; its ACK carries a fresh status byte.
			PrtCommMatrix(EOT[0],EOT);
			try {
				mWaitMatrix.await();
		    } catch (InterruptedException e) {
	    		//エラー応答で必ずカウントダウンされるのでダミーとする
	    		return;
		    }


			if(m_MatrixResult != 0 )
			{
		    	mApiStatus = STATUS_OPENED;
	    		SendAplHandler(msgFinish,m_MatrixResult,0,null);
	    		SdcardLog.addLog("  PrintThread out " + String.valueOf(m_MatrixResult));
	    		return;
			}
			if(m_MatrixResult == 0)
			{
				if(CheckPrinterStatus(m_MatrixReadBuff[0]) != 0)
			    {
					mApiStatus = STATUS_OPENED;
		    		SendAplHandler(msgFinish,PRT_PRINTER_ERROR,m_MatrixReadBuff[0]&0xFF,null);
		    		SdcardLog.addLog("  PrintThread out PRT_PRINTER_ERROR");
		    		return;
			    }
			}

			// Completion wait: one EOT poll per second. BUSY seen and then clear ends the wait. If
			// BUSY is never seen, the 11th clear poll (about 10 s after the first) reports
			// PRT_NOT_PRINTED_ERROR; once BUSY is seen no poll count applies.
			if(mmPrtComp == PRT_ENABLE_COMPLETE)
			{
				int status = 0;
				int ReadyCnt = 0;
				for(;;)
				{
					//EOT送信
		        	mWaitMatrix = new CountDownLatch(1);
					PrtCommMatrix(EOT[0],EOT);
					try {
						mWaitMatrix.await();
				    } catch (InterruptedException e) {
			    		//エラー応答で必ずカウントダウンされるのでダミーとする
			    		return;
				    }

					if(m_MatrixResult != 0 )
					{
				    	mApiStatus = STATUS_OPENED;
				    	SendAplHandler(msgFinish,m_MatrixResult,0,null);
			    		SdcardLog.addLog("  PrintThread out " + String.valueOf(m_MatrixResult));
			    		return;
					}
					if(m_MatrixResult == 0)
					{
						if(CheckPrinterStatus(m_MatrixReadBuff[0]) != 0)
					    {
							mApiStatus = STATUS_OPENED;
			    			SendAplHandler(msgFinish,PRT_PRINTER_ERROR,m_MatrixReadBuff[0]&0xFF,null);
				    		SdcardLog.addLog("  PrintThread out PRT_PRINTER_ERROR");
				    		return;
					    }
					}
					if(0 != (m_MatrixReadBuff[0]&PRT_ERRSTATUS_BUSY)){
						//BUSYを検出したら印刷中と判断する
						status = 1;
						SdcardLog.addLog("  PrintThread detect PRT_ERRSTATUS_BUSY");
					}
					else{
						if(status == 1){
							break;
						}
						else{
							ReadyCnt ++;
							if(ReadyCnt > 10){
								//BUSYを検出できないまま10回を超えたら印刷されていないと判断
								mApiStatus = STATUS_OPENED;
				    			SendAplHandler(msgFinish,PRT_NOT_PRINTED_ERROR,0,null);
					    		SdcardLog.addLog("  PrintThread out PRT_NOT_PRINTED_ERROR");
					    		return;
							}
						}
					}
					try {
						// An interrupt here comes from CloseThread cancelling the job; it returns
						// without a message.
						sleep(1000);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
			// arg2 is the last status byte read, from the final EOT poll or the first EOT.
			mApiStatus = STATUS_OPENED;
			SendAplHandler(msgFinish,PRT_SUCCESS,m_MatrixReadBuff[0]&0xFF,null);
			SdcardLog.addLog("  PrintThread out PRT_SUCCESS");
        }
        public void cancel() {
            interrupt();
        }
    }


    /**
     * Allowed only while a print runs. The flag is set from a separate thread, and
     * FHTPRCANCEL_FINISHED is sent before the print actually stops; the print then sends its own
     * FINISHED message.
     */
    public synchronized int fhtPrCancel() {
    	SdcardLog.addLog("in");
    	if(mApiStatus != APISTATUS_PRINTING )
    	{
    		SdcardLog.addLog("out PRT_SEQUENCE_ERROR");
    		return PRT_SEQUENCE_ERROR;
    	}
    	mCancelThread = new CancelThread();
		mCancelThread.start();

    	SdcardLog.addLog("out PRT_SUCCESS");
    	return PRT_SUCCESS;
    }
    private class CancelThread extends Thread {

        @Override
        public void run() {
        	SdcardLog.addLog("  CancelThread in");

        	mIsCancel = true;
    		SendAplHandler(FHTPRCANCEL_FINISHED,PRT_SUCCESS,0,null);
        	SdcardLog.addLog("  CancelThread out PRT_SUCCESS");
        }
        public void cancel() {
            interrupt();
        }
    }

	/**
	 * One EOT exchange whose ACK status byte is reported in arg2.
	 */
	public synchronized int fhtPrSense() {
		SdcardLog.addLog("in");
		if( mApiStatus != STATUS_OPENED )
		{
    		SdcardLog.addLog("out PRT_SEQUENCE_ERROR");
			return PRT_SEQUENCE_ERROR;
		}

		mApiStatus = APISTATUS_PROCESSING;
    	mSenseThread = new SenseThread();
    	mSenseThread.start();

		SdcardLog.addLog("out PRT_SUCCESS");
		return PRT_SUCCESS;
	}

    private class SenseThread extends Thread {

		@Override
		public void run() {
    		SdcardLog.addLog("  SenseThread in");
			byte[] EOT;
			EOT = new byte[1];
			EOT[0] = Cmd_EOT;

			//EOT送信
        	mWaitMatrix = new CountDownLatch(1);
			PrtCommMatrix(EOT[0],EOT);
			try {
				mWaitMatrix.await();
		    } catch (InterruptedException e) {
	    		//エラー応答で必ずカウントダウンされるのでダミーとする
	    		return;
		    }



			// Transport errors come first; a printer error still reports the status byte in arg2.
			if(m_MatrixResult != 0 )
			{
		    	mApiStatus = STATUS_OPENED;
	    		SendAplHandler(FHTPRSENSE_FINISHED,m_MatrixResult,0,null);
	    		SdcardLog.addLog("  SenseThread out " + String.valueOf(m_MatrixResult));
	    		return;
			}
			if(m_MatrixResult == 0)
			{
				if(CheckPrinterStatus(m_MatrixReadBuff[0]) != 0)
		    	{
					mApiStatus = STATUS_OPENED;
		    		SendAplHandler(FHTPRSENSE_FINISHED,PRT_PRINTER_ERROR,m_MatrixReadBuff[0]&0xFF,null);
		    		SdcardLog.addLog("  SenseThread out PRT_PRINTER_ERROR");
		    		return;
				}
			}


		    mApiStatus = STATUS_OPENED;
			SendAplHandler(FHTPRSENSE_FINISHED,PRT_SUCCESS,m_MatrixReadBuff[0]&0xFF,null);
			SdcardLog.addLog("  SenseThread out PRT_SUCCESS");
        }
        public void cancel() {
            interrupt();
        }
	}

	/**
	 * Reads the 32 bytes at offsets 54 to 85 of an ENQ reply and reports them as 256 one-byte
	 * flags.
	 */
	public synchronized int fhtPrGetImgInfo() {
		SdcardLog.addLog("in");
		if( mApiStatus != STATUS_OPENED )
		{
    		SdcardLog.addLog("out PRT_SEQUENCE_ERROR");
			return PRT_SEQUENCE_ERROR;
		}

		mApiStatus = APISTATUS_PROCESSING;
    	mGetImgInfoThread = new GetImgInfoThread();
    	mGetImgInfoThread.start();

		SdcardLog.addLog("out PRT_SUCCESS");
		return PRT_SUCCESS;
	}
    private class GetImgInfoThread extends Thread {

		@Override
		public void run() {
    		// Sent as obj on error as well, all zero in that case.
    		byte[] ImgInfo = new byte[256];

    		SdcardLog.addLog("  GetImgInfoThread in");

    		Arrays.fill(ImgInfo, (byte)0);

    		byte[] ENQ;
			ENQ = new byte[1];
			ENQ[0] = Cmd_ENQ;

			//ENQ送信
        	mWaitMatrix = new CountDownLatch(1);
			PrtCommMatrix(ENQ[0],ENQ);
			try {
				mWaitMatrix.await();
		    } catch (InterruptedException e) {
	    		//エラー応答で必ずカウントダウンされるのでダミーとする
	    		return;
		    }


			// The ENQ reply holds no printer status byte, so only the transport result is checked.
			if(m_MatrixResult != 0 )
			{
		    	mApiStatus = STATUS_OPENED;
	    		SendAplHandler(FHTPRGETIMGINFO_FINISHED,m_MatrixResult,0,ImgInfo);
	    		SdcardLog.addLog("  GetImgInfoThread out " + String.valueOf(m_MatrixResult));
	    		return;
			}

			int ImgIndex = 0;
			// Bits are expanded low bit first: byte 54 bit 0 goes to flag 0 and byte 85 bit 7 to
			// flag 255; a byte 55 of 0x05 sets flags 8 and 10.
			for(int BaseIndex = 54; BaseIndex < 86 ; BaseIndex++ )
			{
				if((m_MatrixReadBuff[BaseIndex]&0x01)!=0){
					ImgInfo[ImgIndex] = 1;
				}
				ImgIndex++;
				if((m_MatrixReadBuff[BaseIndex]&0x02)!=0){
					ImgInfo[ImgIndex] = 1;
				}
				ImgIndex++;
				if((m_MatrixReadBuff[BaseIndex]&0x04)!=0){
					ImgInfo[ImgIndex] = 1;
				}
				ImgIndex++;
				if((m_MatrixReadBuff[BaseIndex]&0x08)!=0){
					ImgInfo[ImgIndex] = 1;
				}
				ImgIndex++;
				if((m_MatrixReadBuff[BaseIndex]&0x10)!=0){
					ImgInfo[ImgIndex] = 1;
				}
				ImgIndex++;
				if((m_MatrixReadBuff[BaseIndex]&0x20)!=0){
					ImgInfo[ImgIndex] = 1;
				}
				ImgIndex++;
				if((m_MatrixReadBuff[BaseIndex]&0x40)!=0){
					ImgInfo[ImgIndex] = 1;
				}
				ImgIndex++;
				if((m_MatrixReadBuff[BaseIndex]&0x80)!=0){
					ImgInfo[ImgIndex] = 1;
				}
				ImgIndex++;
			}

		    mApiStatus = STATUS_OPENED;
			SendAplHandler(FHTPRGETIMGINFO_FINISHED,PRT_SUCCESS,0,ImgInfo);
        	SdcardLog.addLog("  GetImgInfoThread out PRT_SUCCESS");

        }
        public void cancel() {
            interrupt();
        }
	}

	/**
	 * Sets the printer's auto power-off time through a C, data-frame, EOT exchange.
	 */
	public synchronized int fhtPrSetAutoPOff(int time) {
		SdcardLog.addLog("in");
		if( mApiStatus != STATUS_OPENED )
		{
    		SdcardLog.addLog("out PRT_SEQUENCE_ERROR");
			return PRT_SEQUENCE_ERROR;
		}

		// Only the four PRT_AUTOPOFF_ values pass; for example 4 returns PRT_INVALID_PARAMETER.
		if( PRT_AUTOPOFF_NON != time && PRT_AUTOPOFF_1MIN != time && PRT_AUTOPOFF_3MIN != time && PRT_AUTOPOFF_5MIN != time) {
			SdcardLog.addLog("out PRT_INVALID_PARAMETER");
			return PRT_INVALID_PARAMETER;
		}
		mApiStatus = APISTATUS_PROCESSING;
		mSetAutoPOffThread = new SetAutoPOffThread(time);
		mSetAutoPOffThread.start();

		SdcardLog.addLog("out PRT_SUCCESS");
		return PRT_SUCCESS;
	}

	/**
	 * Sends C, then the 59-byte setting frame as an SOH command, then EOT; unlike the print path,
	 * the status bits in the ACKs are not checked.
	 */
	private class SetAutoPOffThread extends Thread {
    	private int mmTime = 0;

    	private SetAutoPOffThread(int time) {
    		mmTime = time;
    	}

		@Override
		public void run() {
    		SdcardLog.addLog("  SetAutoPOffThread in");

    		byte[] SEL_C  = "C".getBytes();

    		//送信指示送信
        	mWaitMatrix = new CountDownLatch(1);
    		PrtCommMatrix(SEL_C[0],SEL_C);
    		try {
    			mWaitMatrix.await();
    	    } catch (InterruptedException e) {
    	    	//エラー応答で必ずカウントダウンされるのでダミーとする
    	    	return;
    	    }

    		if(m_MatrixResult != 0 )
    		{
    	    	mApiStatus = STATUS_OPENED;
    	    	SendAplHandler(FHTPRSETAUTOPOFF_FINISHED,m_MatrixResult,0,null);
    	    	SdcardLog.addLog("  SetAutoPOffThread out " + String.valueOf(m_MatrixResult));
    	    	return;
    		}



    		// Layout: SOH, 0xFF, length high 0, length low 53, 6 address bytes, 3 class bytes, 41
    		// device bytes, 2 monitor bytes, 1 power-off byte, then 2 CRC bytes, 59 in all.
    		byte[] PowInfo = new byte[59];//送信データ
    		Arrays.fill(PowInfo, (byte)0);

    		PowInfo[0] = Cmd_SOH;//SOH
    		// The second byte is 0xFF, where print frames carry 0x00 or DLE.
    		PowInfo[1] = (byte)0xFF;
    		PowInfo[2] = 0x00;//H
    		PowInfo[3] = FF_LEN;//L
    		// The address and class fields are filled with 0xFF; the device and monitor fields
    		// stay zero from the fill above.
    		Arrays.fill(PowInfo, FF_POS_BTH, FF_POS_CLASS,(byte)0xFF);//BT
    		Arrays.fill(PowInfo, FF_POS_CLASS, FF_POS_DEVICE,(byte)0xFF);//CLASS
    		PowInfo[FF_POS_POFF] = (byte)mmTime;//POFF
    		// CRC_NUM is used as the start offset 2; the CRC covers bytes 2 to 56 (55 bytes) and
    		// goes to bytes 57 and 58.
    		AddCRC16 ( PowInfo, CRC_NUM, PowInfo.length-4);
	    	//設定データ送信
			mWaitMatrix = new CountDownLatch(1);
			PrtCommMatrix(PowInfo[0],PowInfo);
			try {
				mWaitMatrix.await();
			} catch (InterruptedException e) {
				//エラー応答で必ずカウントダウンされるのでダミーとする
				return;
			}

			if(m_MatrixResult != 0 )
			{
				mApiStatus = STATUS_OPENED;
				SendAplHandler(FHTPRSETAUTOPOFF_FINISHED,m_MatrixResult,0,null);
				SdcardLog.addLog("  SetAutoPOffThread out " + String.valueOf(m_MatrixResult));
				return;
			}
			//EOT送信
			byte[] EOT;
			EOT = new byte[1];
			EOT[0] = Cmd_EOT;

			mWaitMatrix = new CountDownLatch(1);
			PrtCommMatrix(EOT[0],EOT);
			try {
				mWaitMatrix.await();
			} catch (InterruptedException e) {
				//エラー応答で必ずカウントダウンされるのでダミーとする
				return;
			}
			if(m_MatrixResult != 0 )
			{
				mApiStatus = STATUS_OPENED;
				SendAplHandler(FHTPRSETAUTOPOFF_FINISHED,m_MatrixResult,0,null);
				SdcardLog.addLog("  SetAutoPOffThread out " + String.valueOf(m_MatrixResult));
				return;
			}

    		mApiStatus = STATUS_OPENED;
    		SendAplHandler(FHTPRSETAUTOPOFF_FINISHED,PRT_SUCCESS,0,null);
        	SdcardLog.addLog("  SetAutoPOffThread out PRT_SUCCESS");
        }
        public void cancel() {
            interrupt();
        }
	}



	/**
	 * Same as fhtPrPrint but with 1024-byte blocks, a two-byte length in each frame and the EX
	 * message codes.
	 */
	public synchronized int fhtPrPrintEx(byte[] data, int prtcomp) {
		SdcardLog.addLog("in");
		if( mApiStatus != STATUS_OPENED )
		{
			SdcardLog.addLog("out PRT_SEQUENCE_ERROR");
			return PRT_SEQUENCE_ERROR;
		}
		if( data == null ) {
			SdcardLog.addLog("out PRT_INVALID_PARAMETER");
			return PRT_INVALID_PARAMETER;
		}
		if( PRT_DISABLE_COMPLETE != prtcomp && PRT_ENABLE_COMPLETE != prtcomp) {
			SdcardLog.addLog("out PRT_INVALID_PARAMETER");
			return PRT_INVALID_PARAMETER;
		}
		if (mApiStatus != STATUS_OPENED) {
			SdcardLog.addLog("out PRT_SEQUENCE_ERROR");
			return PRT_SEQUENCE_ERROR;
		}
		mApiStatus = APISTATUS_PRINTING;

		mIsCancel = false;
		mPrintThread = new PrintThread(data, prtcomp, true);
		mPrintThread.start();

		SdcardLog.addLog("out PRT_SUCCESS");
		return PRT_SUCCESS;
	}

	/**
	 * One SYN exchange; the third reply byte is reported in arg2.
	 */
	public synchronized int fhtPrGetParam() {
    	SdcardLog.addLog("in");
		if( mApiStatus != STATUS_OPENED )
		{
    		SdcardLog.addLog("out PRT_SEQUENCE_ERROR");
			return PRT_SEQUENCE_ERROR;
		}

		mApiStatus = APISTATUS_PROCESSING;
    	mGetParamThread = new GetParamThread();
    	mGetParamThread.start();

		SdcardLog.addLog("out PRT_SUCCESS");
		return PRT_SUCCESS;
	}

	/**
	 * A WACK reply to SYN is accepted like an ACK, so both fill m_MatrixReadBuff from reply bytes
	 * 1 and 2.
	 */
	private class GetParamThread extends Thread {

		@Override
		public void run() {
    		SdcardLog.addLog("  GetParamThread in");

    		byte[] SYN;
    		SYN = new byte[1];
    		SYN[0] = Cmd_SYN;

			//SYN送信
        	mWaitMatrix = new CountDownLatch(1);
			PrtCommMatrix(SYN[0],SYN);
			try {
				mWaitMatrix.await();
		    } catch (InterruptedException e) {
	    		//エラー応答で必ずカウントダウンされるのでダミーとする
	    		return;
		    }


			if(m_MatrixResult != 0 )
			{
		    	mApiStatus = STATUS_OPENED;
	    		SendAplHandler(FHTPRGETPARAM_FINISHED,m_MatrixResult,0,null);
	    		SdcardLog.addLog("  GetParamThread out " + String.valueOf(m_MatrixResult));
	    		return;
			}


		    mApiStatus = STATUS_OPENED;
			SendAplHandler(FHTPRGETPARAM_FINISHED,PRT_SUCCESS,m_MatrixReadBuff[1]&0xFF,null);
        	SdcardLog.addLog("  GetParamThread out PRT_SUCCESS");

        }
        public void cancel() {
            interrupt();
        }
	}

	/**
	 * kind 0 to 6 is sent as the second byte after DLE; the 24 setting bytes of the reply come
	 * back in obj.
	 */
	public synchronized int fhtPrGetPrtSetting(int kind) {
    	SdcardLog.addLog("in");
		if( mApiStatus != STATUS_OPENED )
		{
    		SdcardLog.addLog("out PRT_SEQUENCE_ERROR");
			return PRT_SEQUENCE_ERROR;
		}
		// The range is 0 to 6; for example 7 or -1 returns PRT_INVALID_PARAMETER.
		if( (0 > kind) || (6 < kind)  ) {
    		SdcardLog.addLog("out PRT_INVALID_PARAMETER");
			return PRT_INVALID_PARAMETER;
		}

		mApiStatus = APISTATUS_PROCESSING;
    	mGetPrtSettingThread = new GetPrtSettingThread(kind);
    	mGetPrtSettingThread.start();

		SdcardLog.addLog("out PRT_SUCCESS");
		return PRT_SUCCESS;
	}

	private class GetPrtSettingThread extends Thread {

		private int mmKind = 0;
		private GetPrtSettingThread(int kind) {
    		mmKind = kind;
    	}
		@Override
		public void run() {
    		SdcardLog.addLog("  fhtPrGetPrtSettingThread in");

			byte[] DLE;
			DLE = new byte[2];
			DLE[0] = Cmd_DLE;
			DLE[1] = (byte)mmKind;

			//DLE送信
        	mWaitMatrix = new CountDownLatch(1);
			PrtCommMatrix(DLE[0],DLE);
			try {
				mWaitMatrix.await();
		    } catch (InterruptedException e) {
	    		//エラー応答で必ずカウントダウンされるのでダミーとする
	    		return;
		    }


			if(m_MatrixResult != 0 )
			{
		    	mApiStatus = STATUS_OPENED;
	    		SendAplHandler(FHTPRGETPRTSETTING_FINISHED,m_MatrixResult,0,null);
        		SdcardLog.addLog("  fhtPrGetPrtSettingThread out " + String.valueOf(m_MatrixResult));
	    		return;
			}

			// The copy gives the app its own array of the 24 bytes taken from the DLE reply.
			byte[] setting = m_MatrixReadBuff.clone();
		    mApiStatus = STATUS_OPENED;
			SendAplHandler(FHTPRGETPRTSETTING_FINISHED,PRT_SUCCESS,0,setting);
        	SdcardLog.addLog("  fhtPrGetPrtSettingThread out PRT_SUCCESS");

        }
        public void cancel() {
            interrupt();
        }
	}

	/**
	 * Maps the stored number through the APISTATUS_ cases: a stored 1 (STATUS_CLOSED) matches
	 * APISTATUS_INITED and returns STATUS_CLOSED, and 6 (APISTATUS_PRINTING) returns
	 * STATUS_PROCESSING.
	 */
	public synchronized int fhtPrGetStatus() {
		int iStatus = 0;

		SdcardLog.addLog("in");
		switch(mApiStatus) {
		case APISTATUS_NOINIT:
			iStatus = STATUS_NOINIT;
			break;
		case APISTATUS_INITED:
			iStatus = STATUS_CLOSED;
			break;
		case APISTATUS_FINDING:
			iStatus = STATUS_FINDING;
			break;
		case APISTATUS_OPENING:
			iStatus = STATUS_OPENING;
			break;
		case APISTATUS_OPENED:
			iStatus = STATUS_OPENED;
			break;
		case APISTATUS_CLOSING:
			iStatus = STATUS_CLOSING;
			break;
		case APISTATUS_PRINTING:
		case APISTATUS_PROCESSING:
			iStatus = STATUS_PROCESSING;
			break;
		default:
			iStatus = STATUS_NOINIT;
			break;
		}
    	SdcardLog.addLog("out " + iStatus);

		return iStatus;
	}
    //通信状態遷移の管理
    private int m_MatrixStatus  = 1;
    /**
     * Retry counters, reset by Matrix_1A at each new command: resends after NAK or a CRC failure,
     * prompts answered by WACK, and response timeouts.
     */
    private int m_SendRetryCounter = 0;
    private int m_ENQRetryCounter  = 0;
    private int m_TimerRetryCounter = 0;
    /**
     * The command of the current exchange; it decides how each reply is read and which retry limit
     * applies.
     */
    private int m_Cmd = 0;
    /**
     * A copy of the last command, written again on resend.
     */
    private byte[] m_ReWriteData = null;
    /**
     * The single ENQ byte sent as a prompt after the device answered WACK.
     */
    private byte[] TOKUSOKU_ENQ = {Cmd_ENQ};
    /**
     * Each timer is a one-shot that feeds Cmd_Trs or Cmd_Teq; each start replaces the previous
     * one.
     */
    private Timer mResponseTimer = null;
    private Timer mTokusokuTimer = null;
    /**
     * Replaced by each sender before its PrtCommMatrix call and counted down once the exchange
     * ends.
     */
    private CountDownLatch mWaitMatrix = null;
    /**
     * 0 on success or a PRT_ code; state 5 leaves it unchanged, so later commands see the last
     * error.
     */
    private int m_MatrixResult = 0;
    /**
     * Its shape depends on the reply: 256 bytes after an SOH reply to ENQ, 2 status bytes after
     * ACK or WACK, 24 bytes after a DLE reply.
     */
    private byte[] m_MatrixReadBuff;



    /**
     * Called once per open, before ReadThread starts.
     */
    private void InitPrtCommMatrix()
    {
    	m_MatrixStatus  = 1;
    	m_SendRetryCounter = 0;
    	m_ENQRetryCounter  = 0;
    	m_TimerRetryCounter = 0;
    	m_Cmd = 0;
    	mWaitMatrix = null;
    	m_MatrixResult = 0;
    	m_MatrixReadBuff = null;
    }

    /**
     * Synchronized on this object, the same lock as the public fhtPr calls, so ReadThread and the
     * timer tasks wait for it too. States: 1 idle, 2 awaiting reply, 3 WACK received and awaiting
     * the prompt timer, 4 awaiting the reply to a prompt ENQ, 5 failed; an event not valid in the
     * current state is ignored.
     */
    private synchronized void PrtCommMatrix(int Cmd , byte[] Buff)
    {
    	SdcardLog.addLog("  in  State =" + String.valueOf(m_MatrixStatus) + " Cmd=0x" + Integer.toHexString(Cmd));
		// A start command is acted on only in states 1 and 5.
		switch(Cmd)
		{
	        case Cmd_C:
	        case Cmd_SOH:
	        case Cmd_EOT:
	        case Cmd_ENQ:
	        case Cmd_SYN:
	        case Cmd_DLE:
	        switch(m_MatrixStatus)
	        {
	        	// Idle: send and wait for the reply.
	        	case 1:
	        		m_Cmd = Cmd;
	        		m_MatrixStatus = Matrix_1A(Cmd,Buff);
		    		break;
	        	// Failed: release the sender at once with the old error.
	        	case 5:
	        		m_Cmd = Cmd;
	        		m_MatrixStatus = Matrix_5A(Cmd,Buff);
		    		break;
	        	default:
	        	break;
	        }
	        break;
	        // Response timeout, handled in states 2 and 4.
	        case Cmd_Trs:
			    switch(m_MatrixStatus)
			    {
		        	case 2:
		        		m_MatrixStatus = Matrix_2K(Cmd,Buff);
		        		break;
		        	case 4:
		        		m_MatrixStatus = Matrix_4K(Cmd,Buff);
		        		break;
		        	default:
		        	break;
			    }
	            break;
	        // The prompt timer only acts in state 3.
	        case Cmd_Teq:
			    switch(m_MatrixStatus)
			    {
		        	case 3:
		        		m_MatrixStatus = Matrix_3J(Cmd,Buff);
		        		break;
		        	default:
		        	break;
			    }
	            break;
	        // ReadThread's reply, dispatched by state with its first byte as the reply code.
	        case Cmd_Rcv:
		    	switch(m_MatrixStatus)
			    {
	        	case 1:
	        		m_MatrixStatus = Matrix_1BI(Buff[0],Buff);
	        		break;
	        	case 2:
	        		m_MatrixStatus = Matrix_2BI(Buff[0],Buff);
	        		break;
	        	case 3:
	        		m_MatrixStatus = Matrix_3BI(Buff[0],Buff);
	        		break;
	        	case 4:
	        		m_MatrixStatus = Matrix_4BI(Buff[0],Buff);
	        		break;
	        	case 5:
	        		m_MatrixStatus = Matrix_5BI(Buff[0],Buff);
	        		break;
	        	default:
	        	break;
			    }
		    	break;
	        default:
	        break;
		}
		SdcardLog.addLog("  out State =" + String.valueOf(m_MatrixStatus));
    }

    /**************************/
    /* 初期状態　送信待ち　    */
    /*************************/
    private int Matrix_1A(int Cmd,byte[] Buff)
    {
    	// Resets the counters, writes the command, keeps a copy for resends and starts the 1 s
    	// response timer, moving to state 2; a failed write goes to state 5 with
    	// PRT_CONNECTION_ERROR.
    	int MatrixStatus = 1;
    	m_SendRetryCounter = 0;
    	m_ENQRetryCounter  = 0;
    	m_TimerRetryCounter = 0;
    	if(WriteData(Buff) == false ){
    		// ライトで一時的な異常は無い
    		m_MatrixResult = PRT_CONNECTION_ERROR;
    		MatrixStatus = 5;
    		mWaitMatrix.countDown();
    		return MatrixStatus;
    	} else {
    		// Copied so the sender's array may change while a resend is still possible.
    		m_ReWriteData = Buff.clone();
        	StartResponseTimer();
        	MatrixStatus = 2;
    	}
    	return MatrixStatus;
    }

    /**************/
    /* 異常終了処理 */
    /*************/
    private int Matrix_5A(int Cmd,byte[] Buff)
    {
    	// Leaves m_MatrixResult from the failure that entered state 5, so every command after it
    	// fails with that code until the next open.
    	mWaitMatrix.countDown();
    	return 5;
    }

    //以下受信後処理
    private int Matrix_1BI(int Res,byte[] Buff)
    {
    	// While idle only a read failure matters; other incoming data is ignored.
    	int MatrixStatus = 1;
    	if(Res == Res_ERROR ){
    		// リードで一時的な異常は無い
    		m_MatrixResult = PRT_CONNECTION_ERROR;
    		MatrixStatus = 5;
    	}
		return MatrixStatus;
    }

    /**
     * A reply that does not fit m_Cmd leaves the state at 2, and the response timer later resends.
     */
    private int Matrix_2BI(int Res,byte[] Buff)
    {
    	int MatrixStatus = 2;
    	int MaxSendRetryCount = 0;

	    switch(Res)
	    {
	    	// The reply is truncated or padded to 256 bytes from ReadThread's 1024-byte buffer.
	    	case Res_SOH_OK:
	    	switch(m_Cmd)
			{
    		    case Cmd_ENQ:
    		      	StopResponseTimer();
    		      	m_MatrixResult = 0;
		    		m_MatrixReadBuff = Arrays.copyOf(Buff, 256);
		    		mWaitMatrix.countDown();
		    		MatrixStatus = 1;
    		    break;
	    		default:
			}
	    	break;
	    	// A CRC failure on an ENQ reply: up to 8 resends, and the 9th failure gives
	    	// PRT_COMMUNICATION_ERROR.
	    	case Res_SOH_NG:
	    	switch(m_Cmd)
			{
    		    case Cmd_ENQ:
    		    	StopResponseTimer();
    		    	if(m_SendRetryCounter < 8)
    		    	{
    		    		m_SendRetryCounter += 1;
    		    		if(WriteData(m_ReWriteData) == false ){
				    		// ライトで一時的な異常は無い
				    		m_MatrixResult = PRT_CONNECTION_ERROR;
				    		MatrixStatus = 5;
							mWaitMatrix.countDown();
							return MatrixStatus;
				    	} else {
				        	StartResponseTimer();
				    	}
    		    	}
    		    	else
    		    	{
    		    		m_MatrixResult = PRT_COMMUNICATION_ERROR;
    		    		mWaitMatrix.countDown();
    		    		MatrixStatus = 5;
    		    	}
    		    break;
	    		default:
			}
	    	break;
	    	// Reply bytes 1 and 2 are kept; byte 1 is the status that callers pass to
	    	// CheckPrinterStatus.
	    	case Res_ACK:
	    	switch(m_Cmd)
			{
    			case Cmd_SOH:
    			case Cmd_EOT:
    			case Cmd_SYN:
    			case Cmd_C:
    				StopResponseTimer();
    				m_MatrixResult = 0;
    				m_MatrixReadBuff = new byte[2];
    				m_MatrixReadBuff[0] = Buff[1];
    				m_MatrixReadBuff[1] = Buff[2];
		    		mWaitMatrix.countDown();
    				MatrixStatus = 1;
    			break;
	    		default:
			}
   			break;
	    	// The 24 setting bytes start at offset 3 of the 27-byte DLE reply that ReadThread
	    	// reads in full.
	    	case Res_DLE:
	    	switch(m_Cmd)
			{
    			case Cmd_DLE:
    				StopResponseTimer();
    				m_MatrixResult = 0;
    				m_MatrixReadBuff = new byte[24];
    				for(int i = 0; i < 24; i++)
    				{
    					m_MatrixReadBuff[i] = Buff[i + 3];
    				}
		    		mWaitMatrix.countDown();
    				MatrixStatus = 1;
    			break;
	    		default:
			}
   			break;
    		// SOH and EOT fall through with a limit of 7, SYN keeps the limit of 2. The counter
    		// advances by mReadSize / 2 in integer division, and a resend happens while it stays
    		// below the limit.
    		case Res_NAK:
    		switch(m_Cmd)
			{
    			case Cmd_SOH:
    				/* no break */
    			case Cmd_EOT:
    				MaxSendRetryCount = 7;
    				/* no break */
    			case Cmd_SYN:

			    		StopResponseTimer();
			    		if(MaxSendRetryCount == 0)
			    		{
			    			MaxSendRetryCount = 2;
			    		}

			    		m_SendRetryCounter = m_SendRetryCounter + (mReadSize/2);
				    	if(m_SendRetryCounter < MaxSendRetryCount)
						{
				    		if(WriteData(m_ReWriteData) == false ){
					    		// ライトで一時的な異常は無い
					    		m_MatrixResult = PRT_CONNECTION_ERROR;
					    		MatrixStatus = 5;
								mWaitMatrix.countDown();
								return MatrixStatus;
					    	} else {
					        	StartResponseTimer();
					    	}
						}
						else
						{
							// When resends run out, an EOT is sent to end the transfer before the
							// error is reported.
							byte[] EOT2;
							EOT2 = new byte[1];
							EOT2[0] = Cmd_EOT;
							WriteData(EOT2); //書き込みエラーは無視
					    	m_MatrixResult = PRT_COMMUNICATION_ERROR;
							mWaitMatrix.countDown();
							MatrixStatus = 5;
						}
    			break;
	    		default:
			}
    		break;
	    	// WACK to SOH or EOT starts the prompt timer and moves to state 3; to SYN it is taken
	    	// as the answer, like ACK.
	    	case Res_WACK:
			switch(m_Cmd)
			{
    			case Cmd_SOH:
    			case Cmd_EOT:
		    		StopResponseTimer();
			    	StartTokusokuTimer();
			    	MatrixStatus = 3;
		    	break;
    			case Cmd_SYN:
		    	    StopResponseTimer();
		    	    m_MatrixResult = 0;
		    	    m_MatrixReadBuff = new byte[2];
		    	    m_MatrixReadBuff[0] = Buff[1];
		    		m_MatrixReadBuff[1] = Buff[2];
		    	    mWaitMatrix.countDown();
		    	    MatrixStatus = 1;
		    	break;
		    	default:
			}
	    	break;
	    	// A read failure ends any exchange with PRT_CONNECTION_ERROR.
	    	case Res_ERROR:
			switch(m_Cmd)
			{
    			case Cmd_SOH:
    			case Cmd_EOT:
    			case Cmd_ENQ:
    			case Cmd_SYN:
    			case Cmd_DLE:
    			case Cmd_C:
		    		StopResponseTimer();
				   	m_MatrixResult = PRT_CONNECTION_ERROR;
				   	mWaitMatrix.countDown();
					MatrixStatus = 5;
		    	break;
		    	default:
			}
	    	break;
	    	case Res_CAN:
	    		switch(m_Cmd)
				{
	    			case Cmd_SOH:
	    			case Cmd_EOT:
	    			case Cmd_ENQ:
	    			case Cmd_SYN:
	    			case Cmd_DLE:
	    			case Cmd_C:
			    		StopResponseTimer();

					   	m_MatrixResult = PRT_COMMUNICATION_ERROR;
					   	mWaitMatrix.countDown();
						MatrixStatus = 5;
			    	break;
			    	default:
				}
		    break;
	    	default:

	    }
		return MatrixStatus;
    }

    /**
     * Waiting for the prompt timer: only a read failure is acted on.
     */
    private int Matrix_3BI(int Res,byte[] Buff)
    {
    	int MatrixStatus = 3;
    	if(Res == Res_ERROR ){
    		// リードで一時的な異常は無い
    		StopTokusokuTimer();

    		m_MatrixResult = PRT_CONNECTION_ERROR;
    		mWaitMatrix.countDown();
    		MatrixStatus = 5;
    	}
		return MatrixStatus;
    }

    /**
     * Reply to a prompt ENQ: ACK or NAK writes the original command again and returns to state 2,
     * WACK prompts again, and a read failure ends with PRT_CONNECTION_ERROR.
     */
    private int Matrix_4BI(int Res,byte[] Buff)
    {
    	int MatrixStatus = 4;

	    switch(Res)
	    {
	    	case Res_ACK:
	    	case Res_NAK:
	    		StopResponseTimer();
	    		if(WriteData(m_ReWriteData) == false ){
		    		// ライトで一時的な異常は無い
		    		m_MatrixResult = PRT_CONNECTION_ERROR;
		    		MatrixStatus = 5;
					mWaitMatrix.countDown();
					return MatrixStatus;
		    	} else {
		    	    MatrixStatus = 2;
		        	StartResponseTimer();
		    	}
	    	break;
	    	case Res_WACK:
	    		StopResponseTimer();
	    		// Up to 255 prompts answered by WACK, each followed by a fresh 1 s response timer.
	    		if(m_ENQRetryCounter < 255)
				{
	    	    	if(WriteData(TOKUSOKU_ENQ) == false ){
			    		// ライトで一時的な異常は無い
			    		m_MatrixResult = PRT_CONNECTION_ERROR;
			    		MatrixStatus = 5;
						mWaitMatrix.countDown();
						return MatrixStatus;
			    	}
	    	    	else
			    	{
	    	    		m_ENQRetryCounter += 1;
			        	StartResponseTimer();
			    	}
	    	    }
	    	    else
	    	    {
	    	    	m_MatrixResult = PRT_COMMUNICATION_ERROR;
		    		mWaitMatrix.countDown();
		    	    MatrixStatus = 5;
	    	    }
	    	break;
	    	case Res_CAN:
	    		StopResponseTimer();
	    		m_MatrixResult = PRT_COMMUNICATION_ERROR;
	    		mWaitMatrix.countDown();
	    		MatrixStatus = 5;
	    		/* no break */
	    	case Res_ERROR:
	    		StopResponseTimer();
	    		m_MatrixResult = PRT_CONNECTION_ERROR;
	    		mWaitMatrix.countDown();
	    		MatrixStatus = 5;
	    	break;
	    	default:
	    }
		return MatrixStatus;
    }

    /**
     * Failed state: replies are ignored.
     */
    private int Matrix_5BI(int Res,byte[] Buff)
    {
    	return 5;
    }
    /********************************************/
    /* 送信完了ACK待ち状態　                   */
    /*******************************************/
    private int Matrix_3J(int Cmd,byte[] Buff)
    {
    	// The prompt timer fired: send ENQ, reset the prompt and timeout counters and wait for its
    	// reply in state 4.
    	int MatrixStatus = 3;
 		//WACK確認タイマ以内のENQ送信
    	if(WriteData(TOKUSOKU_ENQ) == false ){
    		// ライトで一時的な異常は無い
    		m_MatrixResult = PRT_CONNECTION_ERROR;
    		MatrixStatus = 5;
			mWaitMatrix.countDown();
			return MatrixStatus;
    	}

    	m_ENQRetryCounter = 0;
    	m_TimerRetryCounter = 0;
    	StartResponseTimer();
    	MatrixStatus = 4;
		return MatrixStatus;
    }

    /****************************************************/
    /* 送信結果待ちタイムアウトカウント状態  */
    /****************************************************/
    private int Matrix_2K(int Cmd , byte[] Buff)
    {
    	// The response timer fired in state 2. ENQ and C get 8 resends, EOT, DLE and SYN 16; a
    	// silent device on ENQ gets 8 resends one second apart and fails on the 9th timeout, about
    	// 9 s after the first send. An SOH frame is not resent; a prompt ENQ is sent instead.
    	int MatrixStatus = 2;
    	int MaxTimeOutCount = 0;
        switch(m_Cmd)
  		{
			// Falls through so the limit 8 is kept instead of the default 16.
			case Cmd_ENQ:
			case Cmd_C:
				MaxTimeOutCount = 8;
				/* no break */
			case Cmd_EOT:
			case Cmd_DLE:
			case Cmd_SYN:
				if(MaxTimeOutCount == 0)
				{
					MaxTimeOutCount = 16;
				}

				if(m_TimerRetryCounter < MaxTimeOutCount)
				{
					m_TimerRetryCounter += 1;
					if(WriteData(m_ReWriteData) == false ){
			    		// ライトで一時的な異常は無い
			    		m_MatrixResult = PRT_CONNECTION_ERROR;
			    		MatrixStatus = 5;
						mWaitMatrix.countDown();
						return MatrixStatus;
			    	} else {
			        	StartResponseTimer();
			    	}
				}
				else
				{
					m_MatrixResult = PRT_COMMUNICATION_ERROR;
		    		mWaitMatrix.countDown();
		    		MatrixStatus = 5;
				}
			break;
	    	case Cmd_SOH:
	    		if(WriteData(TOKUSOKU_ENQ) == false ){
		    		// ライトで一時的な異常は無い
		    		m_MatrixResult = PRT_CONNECTION_ERROR;
		    		MatrixStatus = 5;
					mWaitMatrix.countDown();
					return MatrixStatus;
		    	}
		    	m_ENQRetryCounter = 0;
		    	m_TimerRetryCounter = 0;

		    	StartResponseTimer();
		    	MatrixStatus = 4;
	    	break;
	    	default:

  		}
		return MatrixStatus;
    }

    /********************************************/
    /* 送信完了待ち状態                        */
    /*******************************************/
    private int Matrix_4K(int Cmd , byte[] Buff)
    {
    	// No reply to a prompt: up to 8 more prompts, then PRT_COMMUNICATION_ERROR.
    	int MatrixStatus = 4;
    	if(m_TimerRetryCounter < 8)
    	{
    		if(WriteData(TOKUSOKU_ENQ) == false ){
	    		// ライトで一時的な異常は無い
	    		m_MatrixResult = PRT_CONNECTION_ERROR;
	    		MatrixStatus = 5;
				mWaitMatrix.countDown();
				return MatrixStatus;
	    	} else {
				m_TimerRetryCounter += 1;
			    StartResponseTimer();
	    	}
    	}
    	else
    	{
    		m_MatrixResult = PRT_COMMUNICATION_ERROR;
    		mWaitMatrix.countDown();
    		MatrixStatus = 5;
    	}
		return MatrixStatus;
    }



    /**
     * One-shot after 1000 ms, feeding Cmd_Trs back into the state machine. Each start cancels the
     * Timer in mResponseTimer, whose thread would otherwise live on, and creates a new non-daemon
     * one.
     */
    void StartResponseTimer(){
    	SdcardLog.addLog("  ResponseTimer Start");
    	if ( mResponseTimer != null ) {
    		mResponseTimer.cancel();
    	}
    	mResponseTimer  = new Timer(false);
		mResponseTimer.schedule(new TimerTask(){
			public void run() {
				PrtCommMatrix(Cmd_Trs, null);
			}
		} , 1000L);
    }
    /**
     * Called from inside PrtCommMatrix; a task that has already fired still waits for the lock and
     * then feeds Cmd_Trs, which only states 2 and 4 act on.
     */
    void StopResponseTimer(){
    	SdcardLog.addLog("  ResponseTimer Stop");
    	if ( mResponseTimer != null ) {
    		mResponseTimer.cancel();
    	}
    	mResponseTimer = null;
    }
    /**
     * Same replacement scheme as the response timer, feeding Cmd_Teq after 1000 ms.
     */
    void StartTokusokuTimer(){
    	SdcardLog.addLog("  TokusokuTimer Start");
    	if ( mTokusokuTimer != null ) {
    		mTokusokuTimer.cancel();
    	}
    	mTokusokuTimer  = new Timer(false);
    	mTokusokuTimer.schedule(new TimerTask(){
			public void run() {
				PrtCommMatrix(Cmd_Teq, null);
			}
		} , 1000L);
    }
    void StopTokusokuTimer(){
    	SdcardLog.addLog("  TokusokuTimer Stop");
    	if ( mTokusokuTimer != null ) {
    		mTokusokuTimer.cancel();
    	}
    	mTokusokuTimer = null;
    }



	/**
     * Bluetoothの電源オンを実行する
     */
    public int BlutoothPowerOn()
    {
    	// Needs mAppContext, so fhtPrInit must have run. Returns PRT_SUCCESS,
    	// PRT_CONNECTION_ERROR, or INTERRUPTED_BREAK, which wins over the other two.
    	boolean isEnableErr = false;
    	boolean isTimeout   = false;
    	boolean isInterrupted = false;
    	int     iResult = PRT_SUCCESS;

    	SdcardLog.addLog("  in");


    	//Bluetoothの電源を入れる
    	IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
    	// The receiver is registered before enable and unregistered on every path below.
    	mAppContext.registerReceiver(mReceiver, filter);

    	// Created before enable so a broadcast that arrives quickly finds the latch.
    	mWaitBtChg = new CountDownLatch(1);
    	// enable returning false skips the wait and counts as an error.
    	isEnableErr = !(mBluetoothAdapter.enable());
    	if(!isEnableErr)
    	{
    		try {
    			isTimeout  = !mWaitBtChg.await(10000L, TimeUnit.MILLISECONDS);
    		} catch (InterruptedException e) {
    			isInterrupted = true;
    		}
    	}

    	mWaitBtChg = null;

    	mAppContext.unregisterReceiver(mReceiver);

    	// Both STATE_ON and STATE_OFF release the wait, so the adapter itself decides success.
    	if(!mBluetoothAdapter.isEnabled())
    	{
    		isEnableErr = true;
    	}
    	// An interrupt comes from CloseThread's cancel of find or open.
    	if (isInterrupted)   {
    		iResult = INTERRUPTED_BREAK;
    	}
    	else if(isEnableErr || isTimeout ) 	{
    		iResult = PRT_CONNECTION_ERROR;
    	}

    	SdcardLog.addLog("  out " + String.valueOf(iResult) );

    	return iResult;
    }

    /**
     * Bluetoothの電源をオフを実行する
     */
    public int BlutoothPowerOff()
    {
    	// Mirror of BlutoothPowerOn, with the early return below when the radio was on before.
    	boolean isDisableErr = false;
    	boolean isTimeout = false;
    	boolean isInterrupted = false;
    	int     iResult = PRT_SUCCESS;

    	SdcardLog.addLog("  in");


    	// mIsPreBtOn was recorded by the last find or open call.
    	if ( mIsPreBtOn ) { // もともと電源ONの場合は、電源OFF処理をスキップする
    		SdcardLog.addLog("  out " + String.valueOf(PRT_SUCCESS) );
    		return PRT_SUCCESS;
    	}

    	//Bluetoothの電源を切る
    	IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
    	mAppContext.registerReceiver(mReceiver, filter);

    	mWaitBtChg = new CountDownLatch(1);
    	isDisableErr = !(mBluetoothAdapter.disable());

    	if(!isDisableErr)
    	{
    		try {
    			isTimeout = !mWaitBtChg.await(10000L, TimeUnit.MILLISECONDS);
    		} catch (InterruptedException e) {
    			isInterrupted = true;
    		}
    	}
       	mWaitBtChg = null;

    	mAppContext.unregisterReceiver(mReceiver);

    	if(mBluetoothAdapter.isEnabled())
    	{
    		isDisableErr = true;
    	}
    	if (isInterrupted)   {
    		iResult = INTERRUPTED_BREAK;
    	}
    	else if(isDisableErr || isTimeout ) {
    		iResult = PRT_CONNECTION_ERROR;
    	}

    	SdcardLog.addLog("  out " + String.valueOf(iResult) );

    	return iResult;
    }

	/* Bluetoothデバイス検索 */
    public int BlutoothFind()
    {
    	// Discovery results arrive through mReceiver into the two lists; a 15 s timeout is not an
    	// error, the result is what was found by then.
    	boolean isTimeout   = false;
    	boolean isInterrupted = false;

    	int     iResult = PRT_SUCCESS;

    	SdcardLog.addLog("  in");

    	//デバイス検索ブロードキャスト受信登録
    	IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
    	// Three registrations of the same receiver; the single unregisterReceiver below removes
    	// all of them.
    	mAppContext.registerReceiver(mReceiver, filter);
    	filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
    	mAppContext.registerReceiver(mReceiver, filter);
    	filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
    	mAppContext.registerReceiver(mReceiver, filter);

    	mBtAddrList.clear();
    	mBtNameList.clear();

    	//BT検索開始
    	mWaitBtFound = new CountDownLatch(1);
    	// The latch is created first, so an early finish broadcast is not lost.
    	mBluetoothAdapter.startDiscovery();

    	try {
			isTimeout = !mWaitBtFound.await(15000L, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			isInterrupted = true;
		}

    	// Discovery is stopped before unregistering, both on timeout and on interrupt.
    	mBluetoothAdapter.cancelDiscovery();
    	mAppContext.unregisterReceiver(mReceiver);

    	mWaitBtFound = null;

    	// Only an interrupt changes the result.
    	if (isInterrupted)   {
    		iResult = INTERRUPTED_BREAK;
    	}

    	SdcardLog.addLog("  out " + String.valueOf(iResult) );

    	return iResult;
    }

	/**
	 * Returns true with the socket connected and both streams set; on any failure the socket and
	 * device references are cleared and false is returned.
	 */
	public boolean BluetoothConnect(String BtaddrStr)
    {
    	boolean  bConnectRet = true;
    	int iRetryCnt = 0;

    	SdcardLog.addLog("  in");

    	try {
    		// A malformed address throws IllegalArgumentException here.
    		mBluetoothDevice = mBluetoothAdapter.getRemoteDevice(BtaddrStr);
		} catch (IllegalArgumentException e) {
			mBluetoothDevice = null;

			SdcardLog.addLog("  out " + String.valueOf(false) );
			return false;
		}
    	try {
    		mBluetoothSocket = mBluetoothDevice.createInsecureRfcommSocketToServiceRecord(MY_UUID_INSECURE);

		} catch (IOException e) {
			mBluetoothSocket = null;
			mBluetoothDevice = null;

			SdcardLog.addLog("  out " + String.valueOf(false) );
			return false;
   		}

    	// Discovery is stopped because a running discovery slows down connecting.
    	mBluetoothAdapter.cancelDiscovery();

    	// Up to three connect attempts one second apart: iRetryCnt reaches 3 after the third
    	// failure and the loop stops.
    	for(;;)
    	{
	   		bConnectRet = true;
    		try {
	    	    mBluetoothSocket.connect();
	    	} catch (IOException connectException) {
				connectException.printStackTrace();
				bConnectRet  = false;

				SdcardLog.addLog("  connect() Exception");
	    	}

    		if (bConnectRet == true) break; //ソケット接続正常

    		iRetryCnt ++;
    		if(iRetryCnt > 2)  break;

	    	try {
				Thread.sleep(1000L);
			} catch (InterruptedException e) {
			}
    	}

    	// After the last failed attempt the socket is closed here.
    	if (bConnectRet == false) //接続リトライアウト
    	{
    		if(mBluetoothSocket != null ){
    			try {
    	    	    mBluetoothSocket.close();
    	    	} catch (IOException connectException) {

    	    	}
    			mBluetoothSocket = null;
    		}
    		mBluetoothDevice = null;

    		SdcardLog.addLog("  out " + String.valueOf(false) );
    		return false;
    	}

    	try {
			// WriteData and ReadThread use these streams until the socket closes.
			mOutStream = mBluetoothSocket.getOutputStream(); //接続成功ストリーム取得
			mInputStream = mBluetoothSocket.getInputStream();
		} catch (IOException e) {
			mOutStream = null;
			mInputStream = null;
			try {
				mBluetoothSocket.close();
			} catch (IOException e1) {
			}
			mBluetoothSocket = null;
			mBluetoothDevice = null;

			SdcardLog.addLog("  out " + String.valueOf(false) );
			return false;
 		}

    	SdcardLog.addLog("  out " + String.valueOf(true) + " RetryCnt = "  + String.valueOf(iRetryCnt) );

    	return true;
    }

	/* ブロードキャスト受信レシーバ */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        // One receiver serves all three helpers; it runs on the app's main thread and only counts
        // down latches or appends to the device lists.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            int state = 0;

            SdcardLog.addLog("  in " +  action);
            if(action != null){

            	if(action.equals(BluetoothAdapter.ACTION_STATE_CHANGED))//BT接続状態変換
            	{
            		Bundle extras = intent.getExtras();
            		// The helpers check isEnabled afterwards, so either final state ends their
            		// wait.
            		state = extras.getInt(BluetoothAdapter.EXTRA_STATE);

            		SdcardLog.addLog("  ACTION_STATE_CHANGED " + String.valueOf(state));
            		if( (state == BluetoothAdapter.STATE_OFF) || (state == BluetoothAdapter.STATE_ON))
            		{
                		if(mWaitBtChg != null)
                		{
                			mWaitBtChg.countDown();
                		}
                		if(mWaitBtFound != null)
                		{
                			// An adapter state change ends discovery early.
                			mWaitBtFound.countDown();//検索タイムアウトを待たずに終わらせるBT状態変化を通知する
                		}
                	}
            	}
            	else if(action.equals(BluetoothDevice.ACTION_FOUND)) //検索結果デバイス
            	{
            		boolean bDuplicate = false;

            		//デバイス検出時、そのデバイスをBT接続情報へ追加
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
    	    		// Devices without an address are not added.
    	    		SdcardLog.addLog("  ACTION_FOUND " + device.getAddress() + " " + device.getName());
            		if(device.getAddress() != null)
            		{
            			if(mBtAddrList.size() > 0)
            			{
		            		for(int i = 0; i < mBtAddrList.size(); i++)
		            		{
		            			// Case-insensitive, so an address seen twice in different letter
		            			// case is kept once.
		            			if(device.getAddress().equalsIgnoreCase(mBtAddrList.get(i)))
		            			{
		            				bDuplicate = true;
		            				break;
		            			}
		            		}
            			}

	            		if(!bDuplicate)
	            		{
			            	mBtAddrList.add(device.getAddress());
			            	// A name is always appended with the address, which keeps the two
			            	// lists the same length.
			            	if(device.getName() != null)
			            	{
			            		mBtNameList.add(device.getName());
			            	}
			            	else
			            	{
			            		mBtNameList.add("unknown");
			            	}
	            		}
            		}
            	}
            	else if(action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) //検索完了通知
            	{
            		SdcardLog.addLog("  ACTION_DISCOVERY_FINISHED");
            		if(mWaitBtFound != null)
            		{
            			mWaitBtFound.countDown();
            		}
            	}
            }
    		SdcardLog.addLog("  out");
        }
    };

	/* データ送信 */
    private boolean WriteData(byte[] data)
    {
    	// Logs at most the first 16 bytes in hex, then writes all of them; false on IOException,
    	// which callers treat as a connection error.
    	int LogLen = 0;
    	String LogData = "";

    	LogLen = data.length;
    	if( LogLen > 16 )	LogLen = 16;
    	for( int i = 0 ; i < LogLen ; i ++ ) {
    		LogData += String.format(" %02X", data[i]);
    	}

    	SdcardLog.addLog( String.format("  Write Size:%04d Data:%s", data.length, LogData));
        try {
        	mOutStream.write(data);
        } catch (IOException e) {
        	SdcardLog.addLog("  Write false");
        	return false;
        }
        return true;
    }

	/* データ受信 */
    private class ReadThread extends Thread {

        /**
         * Reads replies, completes split ones, checks the CRC of SOH replies and feeds each to
         * PrtCommMatrix as Cmd_Rcv. A read failure, including the one caused by cancel, is fed as
         * Res_ERROR and ends the thread.
         */
        @Override
        public void run() {
            byte[] buffer = new byte[1024];

            int bytes = 0;
            int LogLen = 0;
    		String LogData = "";

    		SdcardLog.addLog("  ReadThread in");

            while ( true ) {
	            try {
	            	// Zeroing keeps bytes of an earlier, longer reply from being read as part of
	            	// this one.
	            	Arrays.fill(buffer, (byte)0);
	                bytes = mInputStream.read(buffer);
	                // A link may split a reply: an SOH reply is read on to 88 bytes, a DLE reply
	                // to 27.
	                int need = (buffer[0] == Res_SOH_OK) ? 88 : (buffer[0] == Res_DLE) ? 27 : 0;
	                // The loop ends when the length is reached or read returns -1 at end of
	                // stream.
	                int more = 0;
	                while ( bytes < need && more >= 0 ) {
	                	more = mInputStream.read(buffer, bytes, need - bytes);
	                	if ( more > 0 ) bytes += more;
	                }
	                // Set before the machine runs, since Matrix_2BI reads it during this reply.
	                mReadSize = bytes;
	            } catch (IOException e) {
	               // The error byte is fed to the machine before exiting, so a waiting sender is
	               // released with PRT_CONNECTION_ERROR when the state acts on it.
	               buffer[0] = (byte)Res_ERROR;
	            	LogData = String.format(" %02X", buffer[0]);
	        		SdcardLog.addLog("  ReadThread ReadError" + LogData);
	                PrtCommMatrix(Cmd_Rcv,buffer);
	        		SdcardLog.addLog("  ReadThread out");
	                return;
	            }
	    		//ログ出力
	        	LogLen = bytes;
	        	if( LogLen > 16)	LogLen = 16;
	        	LogData = "";
	        	for( int i = 0 ; i < LogLen ; i ++ )
	        		LogData += String.format(" %02X", buffer[i]);
	    		SdcardLog.addLog( String.format("  Read  Size:%04d Data:%s", bytes, LogData));

	    		if(buffer[0] == Res_SOH_OK)
	            {
	               // The CRC covers bytes 2 to 85 and is stored at 86 and 87, within the 88 bytes
	               // read.
	               if(ChkCRC16(buffer, 2, 84)==true)
	               {
	            	  PrtCommMatrix(Cmd_Rcv,buffer);
	               }
	               else
	               {
	            	  // A failed CRC becomes SOH_NG, which makes the machine resend ENQ.
	            	  buffer[0] = (byte)Res_SOH_NG;
					  PrtCommMatrix(Cmd_Rcv,buffer);
	               }
	            }
	            else
	            {
	        		//CANはACKとして扱う
	        		if( buffer[0] == Res_CAN ) buffer[0] = Res_ACK;
	            	PrtCommMatrix(Cmd_Rcv,buffer);
	            }
	            // Cleared after the machine ran, so a late timer event sees 0.
	            mReadSize = 0; //受信サイズクリア
            }
        }

        /**
         * Closing the socket makes the blocked read throw, which ends run.
         */
        public void cancel() {
            try {
                mBluetoothSocket.close();
            } catch (IOException e) {
            }
        }
    }


    /* CRC16計算(2バイト分結果を出すよ) */
    private void AddCRC16(byte[] cmd , int start ,int length )
    {
    	// CRC-16 with the reflected polynomial 0x8408, start and final XOR 0xFFFF (the CRC-16/X-25
    	// parameters), over cmd[start] to cmd[start+length-1]; the array needs two spare bytes
    	// after that range.
    	int lsb;
    	// char gives an unsigned 16-bit value, and the compound operators narrow back to char.
    	char crc = 0xFFFF;
    	for ( int i = start; i < start + length; i++ ){
    		crc ^= (cmd[i] & 0x00ff);
    		for(int j = 0; j < 8; j++ ) {
    			lsb = crc & 0x0001;
    			crc >>= 1;
    			if(lsb != 0) {
    				crc ^= 0x8408;
    			}
    		}
    	}
    	crc ^= 0xFFFF;
    	// Stored low byte first: for the ASCII bytes "123456789" the CRC is 0x906E, written as
    	// 0x6E then 0x90.
    	cmd[start+length]   = (byte)(crc&0xFF);
    	cmd[start+length+1] = (byte)(crc>>8);
    }


    /**
     * Same computation, compared with the two bytes after the range, low byte first.
     */
    private boolean ChkCRC16(byte[] cmd , int start ,int length )
    {
    	boolean bRet = true;

    	int lsb;
    	char crc = 0xFFFF;
    	for ( int i = start; i < start + length; i++ ){
    		crc ^= (cmd[i] & 0x00ff);
    		for(int j = 0; j < 8; j++ ) {
    			lsb = crc & 0x0001;
    			crc >>= 1;
    			if(lsb != 0) {
    				crc ^= 0x8408;
    			}
    		}
    	}
    	crc ^= 0xFFFF;

   		if( cmd[start+length]   == (byte)(crc&0xFF) &&
        	cmd[start+length+1] == (byte)(crc>>8) )
		{
   			bRet = true;
		}
    	else
		{
    		bRet = false;
		}
    	return bRet;
    }

    /**
     * Mask 0x37: a status of 0x90 (BUSY plus end of paper) gives 0x10 and PRT_PRINTER_ERROR; 0x80
     * (BUSY alone) gives 0. Sign extension of the byte only sets bits outside the mask.
     */
    private int CheckPrinterStatus(byte dwStatus)
    {
    	if ((dwStatus & (PRT_ERRSTATUS_MCU + PRT_ERRSTATUS_HEADTEMP + PRT_ERRSTATUS_POWERALARM
    			+ PRT_ERRSTATUS_ENDOFPAPER + PRT_ERRSTATUS_COVEROPEN  ) ) != 0 )
    	{
    		return PRT_PRINTER_ERROR;
    	}
    	return 0;
    }

    /* メッセージ送信 */
    private void SendAplHandler(int what,int arg1,int arg2,Object obj) {
    	// Drops a message while closing (unless it is the close completion), a close completion no
    	// fhtPrClose asked for, one find or open completion after a refused close, and everything
    	// once the handler is null.
    	Message  msg;

    	msg = Message.obtain();
		msg.what = what;
		msg.arg1 = arg1;
		msg.arg2 = arg2;
		msg. obj = obj;

		if ( ( mApiStatus == APISTATUS_CLOSING ) &&
				what != FHTPRCLOSE_FINISHED
				) {
	    	SdcardLog.addLog("  NoSend by Closing (" + String.valueOf(what) + "," + String.valueOf(arg1) + "," + String.valueOf(arg2) + ")" );
			return ;
		}

		if ( ( ! mIsClosed ) && what == FHTPRCLOSE_FINISHED) {
	    	SdcardLog.addLog("  NoSend by No CloseMethod (" + String.valueOf(what) + "," + String.valueOf(arg1) + "," + String.valueOf(arg2) + ")" );
			return ;
		}
		// The flag is cleared by the drop, so only one message is suppressed per refusal.
		if ( mIsCloseRefused && ( what == FHTPRFIND_FINISHED || what == FHTPROPEN_FINISHED ) ) {
			mIsCloseRefused = false;
	    	SdcardLog.addLog("  NoSend by Close refused (" + String.valueOf(what) + "," + String.valueOf(arg1) + "," + String.valueOf(arg2) + ")" );
			return ;
		}
		// Read once into a local so a concurrent fhtPrTerm setting the field to null cannot strike
		// between the check and the send.
		Handler lHandler = mAppHandler;
		if ( lHandler == null )	{
	    	SdcardLog.addLog("  NoSend by mAppHandler is null (" + String.valueOf(what) + "," + String.valueOf(arg1) + "," + String.valueOf(arg2) + ")" );
			return ;
		}
		SdcardLog.addLog("  Send " + lHandler.toString() + "(" + String.valueOf(what) + "," + String.valueOf(arg1) + "," + String.valueOf(arg2) + ")" );
		lHandler.sendMessage(msg);
    }

}
