/*
 * Builds a client from the context and the given Dropbox client, keeping only the latest one in a
 * static field.
 */
package com.zenvetec.mdscan;

import android.content.Context;

import com.dropbox.core.v2.DbxClientV2;

public abstract class DropboxInit
{
    private static f3.p_2 client;

    public static void initClient(Context context, DbxClientV2 dbxClient)
    {
        client = new f3.p_2.b_2(context).c(new f3.o_2(context)).a(new DropboxClientHolder(dbxClient)).b();
    }
}
