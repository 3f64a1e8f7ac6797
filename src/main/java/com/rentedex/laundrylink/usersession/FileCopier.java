/*
 * Copies one file's bytes into another through file channels and reports the outcome as a boolean
 * instead of throwing.
 */
package com.rentedex.laundrylink.usersession;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

abstract class FileCopier {

    /**
     * Opens the source, then the destination (created or truncated), and transfers from position 0
     * for the source's size. Returns true only when transferTo finished without an exception. A
     * failed open returns false, and the source is closed first if it was already open.
     */
    static boolean copyFile(File from,File to) {

        FileInputStream fromFileStream;

        try {
            fromFileStream = new FileInputStream(from);
        } catch(FileNotFoundException e1) {
            e1.printStackTrace();
            return false;
        }
        FileOutputStream toFileStream;

        try{
            toFileStream = new FileOutputStream(to);
        } catch(FileNotFoundException e) {
            e.printStackTrace();
            try {
                fromFileStream.close();
            } catch(IOException e1) {
                e1.printStackTrace();
            }
            return false;
        }
        FileChannel inChannel = fromFileStream.getChannel();
        FileChannel outChannel = toFileStream.getChannel();
        boolean success = false;
        if(inChannel!=null&&outChannel!=null) {
            try {
                inChannel.transferTo(0,inChannel.size(),outChannel);
                success = true;
            } catch(IOException e) {
                e.printStackTrace();
            }
        }
        // Both streams are closed even after a failed transfer, and close errors do not change the
        // result.
        try {
            fromFileStream.close();
        } catch(IOException e) {
            e.printStackTrace();
        }
        try {
            toFileStream.close();
        } catch(IOException e) {
            e.printStackTrace();
        }
        return success;
    }
}
