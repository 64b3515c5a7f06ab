/*
 * Keeps each alarm as one private text file of thirteen lines and moves values between the default
 * shared preferences and those files. An alarm is addressed by its position in the sorted list of
 * the app's private files, which listFiles rebuilds on each call, so every index-taking method
 * depends on that order. saveAlarmFile copies the current preferences into a file, setAlarmEnabled
 * rewrites only the on/off line, and the readers pick lines back out by fixed index.
 */
package jp.co.rennetix.seastoryalarm;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Arrays;

import jp.co.rennetix.log.DebugLog;

public class AlarmFileStore {

    private Context context;
    private SharedPreferences prefs;

    public AlarmFileStore( Context context ) {
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences( this.context );
    }

    /**
     * Preference の Boolean 値を 1 または 0 の整数として取得（失敗時は -1）
     */
    public int getBooleanPrefAsInt( String key ) {
        // Gives 1 for true, 0 for false or a missing key, and -1 when getBoolean throws, as when
        // the key holds another type.
        int rtn = 0;
        try {
            boolean flag = PreferenceManager.getDefaultSharedPreferences( context ).getBoolean( key , false );
            rtn = flag ? 1 : 0;
        } catch ( Exception e ) {
            rtn = -1;
        }
        return rtn;
    }

    /**
     * キャラクターリストの現在位置を取得する
     */
    public String getCharList() {
        return PreferenceManager.getDefaultSharedPreferences( context ).getString(
                context.getString( R.string.pre_key_char_list ),
                "0"
        );
    }

    /**
     * ファイルに保存する
     */
    public void saveAlarmFile( int id , int aId ) {
        String[] fileList = listFiles();
        DebugLog.debug( "fileId = " + id );
        FileOutputStream fos = null;
        try {
            // Overwrites the file at position id, so that file must already exist; an id at or
            // past the file count throws ArrayIndexOutOfBoundsException, which is not caught here.
            fos = context.openFileOutput( fileList[ id ] , Context.MODE_PRIVATE );
            BufferedWriter bw = new BufferedWriter( new OutputStreamWriter( fos ) );

            // Line order fixes the indexes readers use: 0 on/off, 1 time, 2 repeat, 3 character, 4
            // volume, 5 snooze, 6 vibration, 7 manner mode, 8 pre_key_auto, 9 file name, 10 aId
            // (read by getAlarmId), 11 pre_key_alarm_list, 12 text.
            bw.write( getBooleanPrefAsInt( "pre_key_on_off" ) + "\n" ); // on/off
            bw.write( AlarmScheduler.getSavedTime() + "\n" ); // 時刻
            bw.write( PreferenceManager.getDefaultSharedPreferences( context ).getString(
                            context.getString( R.string.pre_key_repeat ), "1111111" ) + "\n" ); // 繰り返し
            // A non-numeric value makes parseInt throw NumberFormatException, which escapes this
            // method because only IOException is caught.
            bw.write( Integer.parseInt( getCharList() ) + "\n" ); // キャラクター
            bw.write( getIntPref( "pre_key_volume" ) + "\n" ); // 音量
            bw.write( getStringPrefAsInt( "pre_key_snooze" ) + "\n" ); // スヌーズ
            bw.write( getBooleanPrefAsInt( "pre_key_vib" ) + "\n" ); // 振動
            bw.write( getBooleanPrefAsInt( "pre_key_manner" ) + "\n" ); //マナーモード
            bw.write( getStringPrefAsInt( "pre_key_auto" ) + "\n" );
            bw.write( fileList[ id ] + "\n" ); // ファイル名
            bw.write( aId + "\n" );
            bw.write( getStringPrefAsInt( "pre_key_alarm_list" ) + "\n" );
            DebugLog.debug( "サウンド：" + getStringPrefAsInt( "pre_key_alarm_list" ) );
            // The text is written last with no trailing newline. A text that contains newlines
            // spills past index 12, and readFileLines joins it again.
            bw.write( prefs.getString( "pre_key_text" , "" ) );
            DebugLog.debug( "テキスト：" + prefs.getString( "pre_key_text" , "" ) );

            bw.flush();
            bw.close();
            DebugLog.debug( "アラームデータの保存完了　" + fileList[ id ] );
        } catch ( IOException e ) {
            e.printStackTrace();
        }

    }

    /**
     * アラームの状態を設定する
     */
    public void setAlarmEnabled( int id , boolean onoff ) {
        String[] fileList = listFiles();
        String tempAlarmData[] = readFileLines( fileList[ id ] );

        DebugLog.debug( "id = " + id + ":onoff = " + onoff );

        if( onoff ) {
            tempAlarmData[ 0 ] = "1";
        } else {
            tempAlarmData[ 0 ] = "0";
        }
        DebugLog.debug( "" + tempAlarmData[ 12 ] );
        //　テキストが保存されていないデータを使用する可能性があるための処置
        if( tempAlarmData[ 12 ] == null ) {
            tempAlarmData[ 12 ] = "";
        }
        try {
            FileOutputStream fos;
            fos = context.openFileOutput( fileList[ id ] , Context.MODE_PRIVATE );
            BufferedWriter bw = new BufferedWriter( new OutputStreamWriter( fos ) );
            // Every line, the text included, gets a trailing newline; a multi-line text joined by
            // readFileLines is written back line for line.
            for ( String data : tempAlarmData ) {
                bw.write( data + "\n" );
            }
            bw.flush();
            bw.close();

        } catch ( IOException e ) {
            e.printStackTrace();
        }
    }

    /**
     * アラームを読み込む
     */
    public String[] readAlarmData( int id ) {
        // Reads exactly 13 lines, unlike readFileLines, so a text with line breaks yields only its
        // first line here; lines the file lacks stay null.
        String tempAlarmData[] = new String[ 13 ];
        try ( InputStream fis = context.openFileInput( getFileNameAt( id ) ) ) {
            BufferedReader br;

            br = new BufferedReader( new InputStreamReader( fis , "UTF-8" ) );
            for ( int i = 0; i < tempAlarmData.length; i++ ) {
                tempAlarmData[ i ] = br.readLine();
            }
        } catch ( IOException e ) {
            e.printStackTrace();
        }
        return tempAlarmData;
    }

    /**
     * 文字列設定を整数値として取得
     */
    public int getStringPrefAsInt( String key ) {
        int intValue;
        String stringValue =
                prefs.getString(
                        key ,
                        "0" );
        intValue = Integer.parseInt( stringValue );
        return intValue;
    }

    /**
     * 保存ファイル名
     */
    public String getFileNameAt( int i ) {
        String[] fileList = listFiles();
        return fileList[ i ];
    }

    /**
     * 保存ファイル一覧（ソート済み）
     */
    public String[] listFiles() {
        // Context.fileList returns every file in the app's private directory, and sorting by name
        // gives the order that positions refer to.
        String[] fileList = context.fileList();
        Arrays.sort( fileList ); // 並べ替え
        return fileList;
    }

    public int getAlarmId( int id ) {
        String[] dataList = readFileLines( getFileNameAt( id ) );
        DebugLog.debug( "alramId" + Integer.parseInt( dataList[ 10 ] ) );
        return Integer.parseInt( dataList[ 10 ] );
    }

    /**
     * int 値のSharedPreference
     */
    public int getIntPref( String key ) {
        return prefs.getInt( key , 0 );
    }

    public boolean isAlarmEnabled( int id ) {
        String lines[] = readFileLines( getFileNameAt( id ) );
        return lines[ 0 ].equals( "1" );
    }

    public String[] readFileLines( String fname ) {
        String str;
        // Holds 13 lines. Lines the file lacks stay null; lines past index 12 belong to a text
        // with line breaks and join it there.
        String lineBuffer[] = new String[ 13 ];
        try ( InputStream fis = context.openFileInput( fname ) ) {
            BufferedReader br;

            br = new BufferedReader( new InputStreamReader( fis , "UTF-8" ) );

            int i = 0;
            str = br.readLine();
            while( str != null ) {
                if( i < lineBuffer.length ) {
                    lineBuffer[ i ] = str;
                } else {
                    lineBuffer[ 12 ] += "\n" + str;
                }
                DebugLog.debugWithTag(
                        "FileAccess" ,
                        "lineBuffer[ " + i + " ] =  " + str );
                i++;
                str = br.readLine();
            }

        } catch ( IOException e ) {
            e.printStackTrace();
        }
        return lineBuffer;
    }

    /**
     * 保存ファイル名を渡して、リスト上の位置を返す
     * @return　ファイル位置
     */
    public int indexOfFile( String fileName ) {
        String[] fileList = listFiles();
        int i = 0;
        // Returns the index of the first match; when no name matches, i ends at the file count,
        // one past the last valid index.
        for ( String name : fileList ) {
            if( name.equals( fileName ) ) {
                break;
            } else {
                i++;
            }
        }
        DebugLog.debug( "position = " + i );
        return i;

    }
}
