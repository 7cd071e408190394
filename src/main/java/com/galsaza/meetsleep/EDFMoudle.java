/*
 * Converts sleep recordings stored as JSON text files into EDF files through the edflib writer,
 * and sends results back to JavaScript through success and error callbacks. parseMSDataTime and
 * saveEDF read the whole file with getContent and parse it with Gson into EDFBean entries, where
 * op_code 0 holds a start and end time and op_codes 1 to 11 each pick one signal. saveEDF
 * configures those signals with the setup methods and then writes 512-sample blocks through
 * writeData. saveRawEDF instead streams a file of dash-separated JSON byte arrays in chunks via
 * getSplitContent, joins byte pairs into 16-bit samples and writes them as one 128 Hz signal. Both
 * writers add a start and an end annotation and close the file before answering.
 */
package com.galsaza.meetsleep;

import android.content.Context;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.galsaza.meetsleep.edflib.EDFException;
import com.galsaza.meetsleep.edflib.EDFwriter;

import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * React Native module reached from JavaScript by the name getName returns; the channel_* fields
 * are writer signal indices shared by the setup methods and saveEDF.
 */
public class EDFMoudle extends ReactContextBaseJavaModule{
    // 数据源分离
    int channel_delta = 0;
    /**
     * In saveEDF, op_code n configures signal n-1, so theta (op_code 2) lands at index 1 and
     * rawdata (op_code 11) at index 10.
     */
    int channel_theta = 1;
    int channel_lowalpha = 2;
    int channel_highalpha = 3;
    int channel_lowbeta = 4;
    int channel_highbeta = 5;
    int channel_lowgamma = 6;
    int channel_highgamma = 7;
    int channel_focus = 8;
    int channel_relax = 9;
    int channel_rawdata = 10;

    public EDFMoudle(){}

    public EDFMoudle(ReactApplicationContext context){
        super(context);
    }

    public void test(Context context){
        String fileFolder = context.getExternalFilesDir(null).getAbsolutePath();

        String fullPath = context.getExternalFilesDir(null).getAbsolutePath();
    }

    /**
     * Each band signal gets the 24-bit digital range -8388608 to 8388607, scaled linearly onto its
     * physical range; for lowalpha, 0 to 500 uV, digital -8388608 stands for 0 uV, 8388607 for 500
     * uV and 0 for about 250 uV.
     */
    void setupLowAlpha(EDFwriter fwriter, int sampleFreq) {
        fwriter.setPhysicalMaximum(channel_lowalpha, 500.0);
        fwriter.setPhysicalMinimum(channel_lowalpha, 0.0);
        fwriter.setDigitalMaximum(channel_lowalpha, 8388607);
        fwriter.setDigitalMinimum(channel_lowalpha, -8388608);
        fwriter.setPhysicalDimension(channel_lowalpha, "uV");
        fwriter.setSampleFrequency(channel_lowalpha, sampleFreq);
        fwriter.setSignalLabel(channel_lowalpha, "lowalpha");
    }

    void setupHighAlpha(EDFwriter fwriter, int sampleFreq) {
        fwriter.setPhysicalMaximum(channel_highalpha, 550.0);
        fwriter.setPhysicalMinimum(channel_highalpha, 0.0);
        fwriter.setDigitalMaximum(channel_highalpha, 8388607);
        fwriter.setDigitalMinimum(channel_highalpha, -8388608);
        fwriter.setPhysicalDimension(channel_highalpha, "uV");
        fwriter.setSampleFrequency(channel_highalpha, sampleFreq);
        fwriter.setSignalLabel(channel_highalpha, "highalpha");
    }

    void setupLowBeta(EDFwriter fwriter, int sampleFreq) {
        fwriter.setPhysicalMaximum(channel_lowbeta, 550.0);
        fwriter.setPhysicalMinimum(channel_lowbeta, 0.0);
        fwriter.setDigitalMaximum(channel_lowbeta, 8388607);
        fwriter.setDigitalMinimum(channel_lowbeta, -8388608);
        fwriter.setPhysicalDimension(channel_lowbeta, "uV");
        fwriter.setSampleFrequency(channel_lowbeta, sampleFreq);
        fwriter.setSignalLabel(channel_lowbeta, "lowbeta");
    }

    void setupHighBeta(EDFwriter fwriter, int sampleFreq) {
        fwriter.setPhysicalMaximum(channel_highbeta, 550.0);
        fwriter.setPhysicalMinimum(channel_highbeta, 0.0);
        fwriter.setDigitalMaximum(channel_highbeta, 8388607);
        fwriter.setDigitalMinimum(channel_highbeta, -8388608);
        fwriter.setPhysicalDimension(channel_highbeta, "uV");
        fwriter.setSampleFrequency(channel_highbeta, sampleFreq);
        fwriter.setSignalLabel(channel_highbeta, "highbeta");
    }

    void setupLowGamma(EDFwriter fwriter, int sampleFreq) {
        fwriter.setPhysicalMaximum(channel_lowgamma, 550.0);
        fwriter.setPhysicalMinimum(channel_lowgamma, 0.0);
        fwriter.setDigitalMaximum(channel_lowgamma, 8388607);
        fwriter.setDigitalMinimum(channel_lowgamma, -8388608);
        fwriter.setPhysicalDimension(channel_lowgamma, "uV");
        fwriter.setSampleFrequency(channel_lowgamma, sampleFreq);
        fwriter.setSignalLabel(channel_lowgamma, "lowgamma");
    }

    /**
     * High gamma tops out at 450 uV, below the 550 uV of the high alpha, beta and low gamma bands,
     * so each of its digital steps is a smaller voltage.
     */
    void setupHighGamma(EDFwriter fwriter, int sampleFreq) {
        fwriter.setPhysicalMaximum(channel_highgamma, 450.0);
        fwriter.setPhysicalMinimum(channel_highgamma, 0.0);
        fwriter.setDigitalMaximum(channel_highgamma, 8388607);
        fwriter.setDigitalMinimum(channel_highgamma, -8388608);
        fwriter.setPhysicalDimension(channel_highgamma, "uV");
        fwriter.setSampleFrequency(channel_highgamma, sampleFreq);
        fwriter.setSignalLabel(channel_highgamma, "highgamma");
    }

    /**
     * Unlike the other 24-bit signals, theta's physical range starts at -5 uV, so digital -8388608
     * stands for -5 uV rather than 0.
     */
    void setupTheta(EDFwriter fwriter, int sampleFreq) {
        fwriter.setPhysicalMaximum(channel_theta, 100.0);
        fwriter.setPhysicalMinimum(channel_theta, -5.0);
        fwriter.setDigitalMaximum(channel_theta, 8388607);
        fwriter.setDigitalMinimum(channel_theta, -8388608);
        fwriter.setPhysicalDimension(channel_theta, "uV");
        fwriter.setSampleFrequency(channel_theta, sampleFreq);
        fwriter.setSignalLabel(channel_theta, "theta");
    }

    void setupDelta(EDFwriter fwriter, int sampleFreq) {
        fwriter.setPhysicalMaximum(channel_delta, 400.0);
        fwriter.setPhysicalMinimum(channel_delta, 0.0);
        fwriter.setDigitalMaximum(channel_delta, 8388607);
        fwriter.setDigitalMinimum(channel_delta, -8388608);
        fwriter.setPhysicalDimension(channel_delta, "uV");
        fwriter.setSampleFrequency(channel_delta, sampleFreq);
        fwriter.setSignalLabel(channel_delta, "delta");
    }

    void setupFoucs(EDFwriter fwriter, int sampleFreq) {
        fwriter.setPhysicalMaximum(channel_focus, 400.0);
        fwriter.setPhysicalMinimum(channel_focus, 0.0);
        fwriter.setDigitalMaximum(channel_focus, 8388607);
        fwriter.setDigitalMinimum(channel_focus, -8388608);
        fwriter.setPhysicalDimension(channel_focus, "uV");
        fwriter.setSampleFrequency(channel_focus, sampleFreq);
        fwriter.setSignalLabel(channel_focus, "foucs");
    }

    void setupRelax(EDFwriter fwriter, int sampleFreq) {
        fwriter.setPhysicalMaximum(channel_relax, 500.0);
        fwriter.setPhysicalMinimum(channel_relax, 0.0);
        fwriter.setDigitalMaximum(channel_relax, 8388607);
        fwriter.setDigitalMinimum(channel_relax, -8388608);
        fwriter.setPhysicalDimension(channel_relax, "uV");
        fwriter.setSampleFrequency(channel_relax, sampleFreq);
        fwriter.setSignalLabel(channel_relax, "relax");
    }

    /**
     * Configures the signal as 16-bit raw data. EDF maps the digital range -32768 to 32767 linearly
     * onto -6987 to 6987 uV, about 0.213 uV per step. Also sets the recording start time, with
     * month running 1 to 12.
     */
    void setupRawData(EDFwriter fwriter, int signal, int sampleFreq,int year,int month,int day,int hour,int minute,int second) {
        fwriter.setPhysicalMaximum(signal, 6987.0);
        fwriter.setPhysicalMinimum(signal, -6987.0);
        fwriter.setDigitalMaximum(signal, 32767);
        fwriter.setDigitalMinimum(signal, -32768);
        fwriter.setPhysicalDimension(signal, "uV");
        fwriter.setSampleFrequency(signal, sampleFreq);
        fwriter.setSignalLabel(signal, "rawdata");
        // saveEDF calls this with every date field set to 0, while saveRawEDF passes a parsed or
        // fallback date; the last argument is passed as 0 in both cases.
        fwriter.setStartDateTime(year,month,day,hour,minute,second,0);
    }

    /**
     * Writes one block of digital samples and turns the outcome into a status: 0 on success, the
     * writer's own nonzero code on failure, or -9 if the writer throws. Callers stop writing on
     * any nonzero value and pass it to onError.
     */
    int writeData(EDFwriter fwriter, int[] buf) {
        try {
            int i = fwriter.writeDigitalSamples(buf);
            if (i != 0) {
                System.out.printf("writePhysicalSamples() returned error: %d\n", i);
                return i;
            }
        } catch (Exception e) {
            System.out.printf("An error occured while writeDelta: ");
            System.out.printf(e.getMessage());
            return -9;
        }
        return 0;
    }

    /**
     * Reads the whole file into a string, decoding each chunk with the platform default charset. A
     * missing or unreadable file gives an empty string because the exception is swallowed, and
     * callers treat that as no data.
     */
    public String getContent(String path){
        String result = "";
        try{
            FileInputStream fin = new FileInputStream(path);
            StringBuffer sb = new StringBuffer();
            // The buffer is sized from available(), so an empty file gives a zero-length buffer,
            // the first read returns 0 and the loop never runs.
            byte[] buffer = new byte[fin.available()];
            for (int len = fin.read(buffer); len > 0; len = fin.read(buffer)) {
                sb.append(new String(buffer,0,len));
            }
            fin.close();
            result=sb.toString();
            return result;
        }catch(Exception e){

        }

        return result;

    }

    /**
     * Reads the next chunk of up to 1024002 bytes and splits it into complete "[...]" items
     * separated by '-'. Scanning stops at the first segment that is not complete; that segment is
     * returned as nextItem, and any segments after it are not returned. Example: a read of
     * "[1,2]-[3," gives items ["[1,2]"] and nextItem "[3,"; a next read of "4]-[5]" then forms
     * "[3,4]-[5]" and gives both items. At end of stream it returns null, even if a carried piece
     * remains.
     */
    public Map<String,Object> getSplitContent(FileInputStream fin,String nextItem) {
        Map<String,Object> result = new HashMap<>();
        try{
            String segment = "";
            byte[] buffer = new byte[1024002];
            int count = fin.read(buffer, 0, buffer.length);
            if(count==-1){
                return null;
            }

            // The carried piece is joined straight to the new bytes, which is what rebuilds an
            // item split across two reads.
            String body = nextItem+new String(buffer, 0, count);

            // Without this, a body that starts with a separator would give an empty first segment,
            // which fails the bracket check and ends the scan with no items.
            if(body.startsWith("-")){
                body = body.substring(1);
            }
            // String.split drops trailing empty strings, so a body ending in '-' returns every
            // item and leaves nextItem empty.
            String[] segments = body.split("-");

            List<String> itemList = new ArrayList<>();
            String last_segment = "";
            for(int i=0;i<segments.length;i++){
                segment = segments[i];
                if (checkSplitAvaliable(segment)) {
                    itemList.add(segment);
                }else{
                    // incomplete segment, carried over to the next read
                    last_segment = segment;
                    break;
                }
            }

            result.put("items",itemList);
            result.put("nextItem",last_segment);

        } catch (Exception e) {
            // If the read throws, the message is printed and the map comes back empty, with
            // neither key set.
            System.out.printf(e.getMessage());
        }
        return result;

    }

    /**
     * True only for a non-null string that starts with '[' and ends with ']'; it checks the
     * brackets, not whether the contents parse.
     */
    public Boolean checkSplitAvaliable(String segment){
        Boolean result = false;
        if (segment!=null && segment.startsWith("[") && segment.endsWith("]")) {
            result = true;
        }
        return result;
    }

    /**
     * Reports start and end times without writing a file: after the same read-and-parse steps as
     * saveEDF, it returns the first op_code 0 entry whose data holds exactly two values. Entries
     * with op_code 0 and any other number of values are skipped.
     */
    @ReactMethod
    public void parseMSDataTime(String json_file_path,Callback onSuccess,Callback onError) {
        String content = getContent(json_file_path);
        if (content.length() == 0) {
            onError.invoke("-1","没有读取到有效的睡眠数据！");
            return;
        }
        List<EDFBean> objs;
        try {
            // The anonymous TypeToken keeps the generic element type, so Gson builds EDFBean
            // objects rather than plain maps.
            objs = new Gson().fromJson(content,new TypeToken<List<EDFBean>>(){}.getType());
        } catch (JsonParseException e) {
            objs = null;
        }
        // A JSON literal null parses to null and an empty array to an empty list; both are
        // reported as no data with code -1.
        if(objs==null || objs.size()==0){
            onError.invoke("-1","没有读取到有效的睡眠数据！JSON解析失败");
            return;
        }
        int startTime = 0;
        int endTime = 0;
        for (EDFBean bean : objs) {
            if(bean.op_code==0){
                if(bean.data.size()==2){
                    startTime = bean.data.get(0);
                    endTime = bean.data.get(1);
                    WritableMap params = Arguments.createMap();
                    params.putInt("startTime",startTime);
                    params.putInt("endTime",endTime);
                    onSuccess.invoke(params);
                    return;
                }
            }
        }
        // Reached when no op_code 0 entry has exactly two values; this also uses code -1.
        onError.invoke("-1","没有读取时间数据");
    }

    /**
     * Converts the JSON file at json_file_path into an EDF file at path and returns the time pair.
     * Codes sent to onError: -1 for no data or bad JSON, -3 or -2 when opening the writer fails,
     * -4 when an exception escapes the write loop, -5 or -6 when closing fails, or writeData's
     * nonzero status.
     */
    @ReactMethod
    public void saveEDF(String path,String json_file_path,int type,Callback onSuccess,Callback onError) {
        String content = getContent(json_file_path);
        if (content.length() == 0) {
            onError.invoke("-1","没有读取到有效的睡眠数据！");
            return;
        }
        List<EDFBean> objs;
        try {
            objs = new Gson().fromJson(content,new TypeToken<List<EDFBean>>(){}.getType());
        } catch (JsonParseException e) {
            objs = null;
        }
        if(objs==null || objs.size()==0){
            onError.invoke("-1","没有读取到有效的睡眠数据！JSON解析失败");
            return;
        }

        EDFwriter fwriter = null;
        try {
            fwriter = new EDFwriter(path, 1, objs.size()-1);
        } catch (IOException e) {
            System.out.printf("An error occured while opening the file: ");
            System.out.printf(e.getMessage());
            onError.invoke("-3","An error occured while opening the file: ");
            return;
        } catch (EDFException e) {
            System.out.printf("An error occured while opening the file: ");
            System.out.printf(e.getMessage());
            onError.invoke("-2",e.getMessage());
            return;
        }
        int startTime = 0;
        int endTime = 0;
        int maxSize = 0;
        // First pass: takes the time pair from op_code 0 entries, where a later matching entry
        // overwrites an earlier one, unlike parseMSDataTime; records the longest signal in maxSize
        // and sets up each op_code 1 to 11 signal at 512 Hz.
        for (EDFBean bean : objs) {
            if(bean.op_code==0){
                if(bean.data.size()==2){
                    startTime = bean.data.get(0);
                    endTime = bean.data.get(1);
                }
            }else {
                if(bean.data.size()>maxSize)
                {
                    maxSize = bean.data.size();
                }
                // An op_code outside 1 to 11 gets no setup call here, yet its data still counts
                // toward maxSize and is written in the loop below.
                if(bean.op_code==1){
                    setupDelta(fwriter, 512);
                }
                else if(bean.op_code==2){
                    setupTheta(fwriter, 512);
                }
                else if(bean.op_code==3){
                    setupLowAlpha(fwriter, 512);
                }
                else if(bean.op_code==4){
                    setupHighAlpha(fwriter, 512);
                }
                else if(bean.op_code==5){
                    setupLowBeta(fwriter, 512);
                }
                else if(bean.op_code==6){
                    setupHighBeta(fwriter, 512);
                }
                else if(bean.op_code==7){
                    setupLowGamma(fwriter, 512);
                }
                else if(bean.op_code==8){
                    setupHighGamma(fwriter, 512);
                }
                else if(bean.op_code==9){
                    setupFoucs(fwriter, 512);
                }
                else if(bean.op_code==10){
                    setupRelax(fwriter, 512);
                }
                else if(bean.op_code==11){
                    setupRawData(fwriter, channel_rawdata, 512,0,0,0,0,0,0);
                }


            }

        }
        // Number of 512-sample blocks needed for the longest signal, rounded up: maxSize 1300
        // gives 1300/512 = 2 with remainder 276, so recordCount becomes 3.
        int bufSize = 512;
        int recordCount = maxSize/bufSize;
        if(maxSize%bufSize != 0){
            recordCount++;
        }
        int sampleOffset = 0;
        int fileReturnValue = 0;
        // set once onError has been called, so that no second answer follows
        boolean errorReported = false;

        // Each pass writes one 512-sample block for every non-time entry, in list order, covering
        // samples sampleOffset to sampleOffset+511. Shorter signals are padded with zeros: with
        // maxSize 1300, a 700-sample signal gets 188 real samples and 324 zeros in its second
        // block, and only zeros in its third. If maxSize is 0, nothing is written.
        while(sampleOffset<maxSize && fileReturnValue==0)
        {
            try {
                for (EDFBean bean : objs) {
                    if(bean.op_code==0){
                        continue;
                    }
                  
                    List<Integer> values =bean.data;
                    int buffer[] = new int[bufSize];
                    int dataSize = values.size(); 
                    for(int index=0;index<bufSize;index++){
                        int itemIndex = index+sampleOffset;
                        if(itemIndex<dataSize){
                            buffer[index] = values.get(itemIndex);
                        }
                        else{
                            buffer[index] = 0;
                        }

                       
                    }
                    
                    // A nonzero status leaves the entry loop, and the while condition then ends
                    // the block loop as well.
                    fileReturnValue = writeData(fwriter, buffer);
                    if(fileReturnValue != 0) {
                        break;
                    }
                }
                // The offset moves on only after every entry has written its block, so all signals
                // stay on the same sample range.
                sampleOffset+=bufSize;
            } catch (Exception e) {
                // errorReported keeps the success and status branches after close from answering a
                // second time.
                onError.invoke("-4",e.getMessage());
                errorReported = true;
                break;
            }
        }

        // Annotations are written whether or not the loop succeeded. With 512 samples per block at
        // 512 Hz, each block is one second, and the end marker goes at recordCount*10000, so 3
        // blocks put it at 30000.
        fwriter.writeAnnotation(0, -1, "Recording starts");
        fwriter.writeAnnotation(recordCount*10000, -1, "Recording ends");

        try {
            fwriter.close();
            // Success returns the time pair; a nonzero write status goes to onError with that
            // number as its code.
            if(fileReturnValue==0 && !errorReported){


                WritableMap params = Arguments.createMap();
                params.putInt("startTime",startTime);
                params.putInt("endTime",endTime);
                onSuccess.invoke(params);
            }else if(!errorReported){
                onError.invoke(fileReturnValue,"save edf fail!");
            }

        } catch (IOException e) {
            System.out.printf("An error occured while closing the file: ");
            System.out.printf(e.getMessage());
            onError.invoke("-5",e.getMessage());
           
        } catch (EDFException e) {
            System.out.printf("An error occured while closing the file: ");
            System.out.printf(e.getMessage());
            onError.invoke("-6",e.getMessage());
        }

    }

    /**
     * Converts a raw byte dump into a single-signal EDF file at path. The input holds JSON arrays
     * of byte values separated by '-' and is read chunk by chunk rather than all at once; date, in
     * yyyy-MM-dd HH:mm:ss form, becomes the start time. The error codes follow the same scheme as
     * saveEDF.
     */
    @ReactMethod
    public void saveRawEDF(String path,String rawEDF_file_path,String date,Callback onSuccess,Callback onError) {
        FileInputStream fin = null;
        int filesize = 0;
        try {
            fin = new FileInputStream(rawEDF_file_path);
            // available() only feeds the empty check below, so an empty file is rejected with -1
            // just like a file that could not be opened.
            filesize = fin.available();
        } catch (Exception e) {
            filesize = 0;
        }
        if(fin==null){
            onError.invoke("-1","没有读取到有效的睡眠数据！");
            return;
        }
        if (filesize == 0) {
            onError.invoke("-1","没有读取到有效的睡眠数据！");
            return;
        }

        EDFwriter fwriter = null;
        try {
            fwriter = new EDFwriter(path, 0, 1);
        } catch (IOException e) {
            System.out.printf("An error occured while opening the file: ");
            System.out.printf(e.getMessage());
            // The input stream is closed here because this early return skips the close at the
            // end.
            try {
                fin.close();
            } catch (IOException ignored) {
            }
            onError.invoke("-3","An error occured while opening the file: ");
            return;
        } catch (EDFException e) {
            System.out.printf("An error occured while opening the file: ");
            System.out.printf(e.getMessage());
            try {
                fin.close();
            } catch (IOException ignored) {
            }
            onError.invoke("-2",e.getMessage());
            return;
        }
        // Fallback start time, used when date is null or fails to parse. parse throws before any
        // field is assigned, so a bad string leaves all six fallbacks in place.
        int year = 2022;
        int month = 1;
        int day = 1;
        int hour = 0;
        int minute = 0;
        int second = 0;
        if (date != null) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date timeobj = sdf.parse(date);
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(timeobj);
                year = calendar.get(Calendar.YEAR);
                // Calendar.MONTH counts from 0, so adding 1 gives the 1 to 12 range that
                // setupRawData expects; a March date yields 2 + 1 = 3.
                month = calendar.get(Calendar.MONTH) + 1;
                day = calendar.get(Calendar.DATE);
                hour = calendar.get(Calendar.HOUR_OF_DAY);
                minute = calendar.get(Calendar.MINUTE);
                second = calendar.get(Calendar.SECOND);
            } catch (Exception e) {
            }
        }
        // Signal 0 at 128 Hz carries every sample, with the parsed start time.
        setupRawData(fwriter, 0, 128, year, month, day, hour, minute, second);
        
        int bufSize = 128;
        int buffer[] = new int[bufSize];
        int recordsWritten = 0;
        int sample = 0;
        // Samples run on from one item to the next, so a record may take them from two items.
        int sampleIndex = 0;
        int fileReturnValue = 0;
        // set once onError has been called, so that no second answer follows
        boolean errorReported = false;

        Boolean reading = true;
        String nextItem = "";
        // Each pass handles one chunk; the incomplete tail of a chunk comes back as nextItem and
        // is completed by the next read, and a null map means the input is used up.
        while (reading) {
            Map<String, Object> itemMap = getSplitContent(fin,nextItem);
            if(itemMap == null){
                reading =false;
                break;
            }
            List<String> itemList = (List<String>)itemMap.get("items");
            nextItem =(String) itemMap.get("nextItem");
            
            for(int itemIndex=0;itemIndex<itemList.size() && reading;itemIndex++){
                String item = itemList.get(itemIndex);
                
                if(!checkSplitAvaliable(item)){
                    reading =false;
                    break;
                }
                try{
                    // Each item is a JSON array of byte values; a null or empty array stops
                    // reading with error -1.
                    List<Integer> values = new Gson().fromJson(item,new TypeToken<List<Integer>>(){}.getType());
                    if(values==null || values.size()==0){
                        onError.invoke("-1","没有读取到有效的睡眠数据！JSON解析失败");
                        errorReported = true;
                        reading = false;
                        break;
                    }
                    int dataSize = values.size();
                    int dataIndex = 0; 
                    // every two bytes form one big-endian signed 16-bit sample
                    while((dataIndex<dataSize)){
                        if((dataIndex+1)<dataSize){
                            int topInt = values.get(dataIndex);
                            int bottomInt = values.get(dataIndex+1);
                            // Joins a byte pair big-endian and sign-extends from 16 bits: bytes
                            // 255 and 56 give 255<<8|56 = 65336, which is at least 0x8000, so the
                            // sample is 65336 - 65536 = -200; bytes 1 and 44 give 300.
                            int doubleInt = topInt<<8|bottomInt;
                            if(doubleInt>=0x8000){
                                sample = (doubleInt- 65536);
                            }else{
                                sample = doubleInt;
                            }
                            
                            buffer[sampleIndex] = sample;
                        }
                        else{
                            // An item with an odd number of bytes leaves its last byte unpaired,
                            // and that position becomes a 0 sample.
                            buffer[sampleIndex]=0;
                        }
                        sampleIndex++;
                        // A full 128-sample buffer is one record at 128 Hz. The end annotation uses the
                        // count of records written.
                        if(sampleIndex == bufSize){
                              //write buf
                                recordsWritten++;
                                fileReturnValue = writeData(fwriter, buffer);
                              if(fileReturnValue != 0) {
                                  reading = false;
                                  // break leaves only the byte loop; reading set to false stops
                                  // the item loop and the chunk loop through their conditions.
                                  break;
                              }
                              sampleIndex=0;
                              // A fresh zero-filled array gives the final partial record its
                              // trailing zeros.
                              buffer = new int[bufSize];
                              
                        }
                        
                        dataIndex+=2;
                    }
                }
                catch (Exception e) {
                    // Any parse or write exception reports -4 and stops reading; records already
                    // written stay in the file, which is still annotated and closed below.
                    onError.invoke("-4",e.getMessage());
                    errorReported = true;
                    reading = false;
                }
            }
 
        }
        // The last record's samples are followed by zeros.
        if(fileReturnValue==0 && sampleIndex>0){
            // This flush runs even after errorReported is set, as long as no write has failed.
            recordsWritten++;
            fileReturnValue = writeData(fwriter, buffer);
        }

        fwriter.writeAnnotation(0, -1, "Recording starts");
        // recordsWritten includes the padded last record, so 300 samples make three records (128,
        // 128, and 44 plus padding). At 128 samples per record and 128 Hz each record is one
        // second, so the end marker lands at 30000.
        fwriter.writeAnnotation(recordsWritten*10000, -1, "Recording ends");

        try {
            fwriter.close();
            fin.close();
            if(fileReturnValue==0 && !errorReported){
                // Unlike saveEDF, success here passes no arguments.
                onSuccess.invoke();
            }else if(!errorReported){
                onError.invoke(fileReturnValue,"save edf fail!");
            }

        } catch (IOException e) {
            System.out.printf("An error occured while closing the file: ");
            System.out.printf(e.getMessage());
            onError.invoke("-5",e.getMessage());
           
        } catch (EDFException e) {
            System.out.printf("An error occured while closing the file: ");
            System.out.printf(e.getMessage());
            onError.invoke("-6",e.getMessage());
        }

    }

  

    @Override
    public String getName() {
        // JavaScript looks the module up by this exact string, so changing it breaks the callers
        // that use it.
        return "EDFMoudle";
    }

}
