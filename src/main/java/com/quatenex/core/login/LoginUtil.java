/*
 * Stores the last successful login as a serialized CoreUser in one fixed file, and reads it back
 * or deletes it. saveLoginInfo overwrites the file with the name, the password and the current
 * time. getLoginInfo returns the stored user, or null when the file is missing or cannot be read.
 * clearUserInfoFile deletes the whole directory. LoginManager uses the stored user for autoLogin
 * and for logins driven by broadcasts.
 */
package com.quatenex.core.login;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;

public class LoginUtil {
    public static final String AES_SEED = "AES_SEED_PLACEHOLDER";
    public static final String USER_INFO_DIR = "/sdcard/ghmi/";
    public static final String USER_INFO_FILE_NAME = "user.db";

    /**
     * Deletes the children first, because File.delete fails on a directory that is not empty; it
     * stops at the first failure and leaves the rest in place.
     */
    private static boolean delete(File f){
        if(f!=null && f.isDirectory()){
            String children[] = f.list();
            for(int i=0; i<children.length; i++){
               boolean success = delete(new File(f, children[i]));  //递归
               if(!success){
                   return false;
              }
            }
        }
        return f.delete();
    }

    /**
     *  清除保存的数据
     */
    public static boolean clearUserInfoFile(){
        //delete dir
        return delete(new File(USER_INFO_DIR));
    }

    public static boolean saveLoginInfo(String username, String password){
        ObjectOutputStream out = null ;
        boolean flag = true ;
        try {
            File path = new File(USER_INFO_DIR);
            if (!path.exists()) {
                // The result of mkdirs is ignored; a failure shows up when the stream opens, is
                // caught and returns false.
                path.mkdirs();
            }
            File file = new File(USER_INFO_DIR+USER_INFO_FILE_NAME);
            if (!file.exists())
                file.createNewFile();

            // Opening truncates the file, so only the latest user is kept.
            FileOutputStream fos = new FileOutputStream(file);
            out = new ObjectOutputStream(fos);
            CoreUser user = new CoreUser();
            user.setLastLoginTime(System.currentTimeMillis());
            user.setPassword(password);
            user.setUserName(username);
            out.writeObject(user);
        } catch (Exception e) {
            e.printStackTrace() ;
            flag = false ;
        } finally{
            // Closing the object stream also closes the file stream under it.
            if(out!=null ){
               try {
                 out.close() ;
               } catch (IOException e) {
                   e.printStackTrace();
               }
            }
        }
        return flag;
    }

    public static CoreUser getLoginInfo() {

        File file = new File(USER_INFO_DIR + USER_INFO_FILE_NAME);
        // A missing file means no saved login, and autoLogin reports that.
        if (!file.exists())
            return null;
        else{
            ObjectInputStream in = null;
            FileInputStream fis = null;
            CoreUser user = null;
            try {
                fis = new FileInputStream(file);
                in = new ObjectInputStream(fis) {
                    @Override
                    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                        // Every class descriptor in the stream must name CoreUser; any other class
                        // throws InvalidClassException, and the method returns null.
                        if (!CoreUser.class.getName().equals(desc.getName())) {
                            throw new InvalidClassException(desc.getName(), "not a saved user");
                        }
                        return super.resolveClass(desc);
                    }
                };
                user = (CoreUser) in.readObject();
            } catch (Exception e) {
                e.printStackTrace();
                user = null ;
            } finally{
                // Closing in closes fis too; fis is closed directly only when the object stream
                // was never created.
                if (in != null){
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return user;

        }
    }
}
