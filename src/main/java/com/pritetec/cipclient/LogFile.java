package com.pritetec.cipclient;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class LogFile {
    public void clearLog(Context ctx)
    {
        OutputStreamWriter outputStreamWriter =null;
        FileOutputStream fOut=null;
        try {
            // Private mode truncates the file, so opening it is enough to clear the log.
            fOut=ctx.openFileOutput("log", Context.MODE_PRIVATE);
            outputStreamWriter  = new OutputStreamWriter(fOut);
            outputStreamWriter.write("");
            outputStreamWriter.flush();
        }
        catch (Exception e) {
        } finally {
            try {
                // If opening failed these references are still null; the NullPointerException that
                // results is not an IOException and is not caught.
                outputStreamWriter.close();
                fOut.close();
            }
            catch (IOException e) {}
        }    }
    public void appendLog(Context ctx, String log)
    {
        OutputStreamWriter outputStreamWriter =null;
        FileOutputStream fOut=null;
        try {
            // Each call adds one CRLF-terminated line to the end of the file.
            fOut=ctx.openFileOutput("log", Context.MODE_APPEND);
            outputStreamWriter  = new OutputStreamWriter(fOut);
            outputStreamWriter.write(log+"\r\n");
            outputStreamWriter.flush();
        }
        catch (Exception e) {
        } finally {
            try {
                outputStreamWriter.close();
                fOut.close();
            }
            catch (IOException e) {}
        }    }

    public String readLog(Context ctx)
    {
        FileInputStream fIn=null;
        InputStreamReader inputStreamReader =null;
        final int READ_BLOCK_SIZE=5000;
        try {
            fIn=ctx.openFileInput("log");
            inputStreamReader = new InputStreamReader(fIn);
            char[] inputBuffer = new char[READ_BLOCK_SIZE];
            // Reads in blocks of at most 5000 chars until the end, returning only the chars read.
            StringBuilder log = new StringBuilder();
            int read;
            while ((read = inputStreamReader.read(inputBuffer)) > 0) log.append(inputBuffer, 0, read);
            return log.toString();

        }
        catch (Exception e) {}
        finally {
            try {
                // Both stay null when the log file does not exist yet.
                if (inputStreamReader != null) inputStreamReader.close();
                if (fIn != null) fIn.close();
            }
            catch (IOException e) {}
        }
        return "";
    }
}
