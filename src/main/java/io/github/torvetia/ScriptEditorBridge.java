/*
 * Hands a read-write descriptor for one draft file across a Binder, and gives clients helpers that
 * read or replace the whole file through it. create builds the server-side Binder, which answers
 * interface queries with the descriptor string and checks the caller's uid before opening the
 * file. On the client, read and write both call openFd, which sends the single open transaction,
 * and then work on the returned descriptor directly.
 */
package io.github.torvetia;

import android.content.Context;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;

/** 通过 Binder 只向授权调用者交付草稿文件描述符。 */
final class ScriptEditorBridge {
    private static final String DESCRIPTOR =
        "io.github.torvetia.IScriptEditorBridge";
    private static final int OP_OPEN_FD = IBinder.FIRST_CALL_TRANSACTION;

    private ScriptEditorBridge() {}

    static Binder create(Context context, File file) {
        Context appContext = context.getApplicationContext();
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                    throws RemoteException {
                if (code == INTERFACE_TRANSACTION) {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                if (code != OP_OPEN_FD)
                    return super.onTransact(code, data, reply, flags);
                // enforceInterface rejects parcels not written with writeInterfaceToken for this
                // descriptor, which is what openFd writes.
                data.enforceInterface(DESCRIPTOR);
                // The check runs on every transaction, using the uid that Binder reports for this
                // call.
                if (!allowedCaller(appContext, getCallingUid()))
                    throw new SecurityException("Unauthorized editor bridge caller");
                // Each request opens the file anew. The descriptor written into the reply travels
                // to the caller, while the local one is closed when the block ends.
                try (ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file,
                        ParcelFileDescriptor.MODE_READ_WRITE)) {
                    reply.writeNoException();
                    reply.writeParcelable(pfd, 0);
                } catch (IOException e) {
                    throw new IllegalStateException("无法打开脚本草稿文件", e);
                }
                return true;
            }
        };
    }

    /**
     * Allows the app's own uid, or any uid whose package list contains the app id or one fixed
     * other package name; a uid with no packages is refused.
     */
    private static boolean allowedCaller(Context context, int uid) {
        if (uid == android.os.Process.myUid()) return true;
        String[] packages = context.getPackageManager().getPackagesForUid(uid);
        if (packages == null) return false;
        for (String packageName : packages)
            if (BuildConfig.APPLICATION_ID.equals(packageName)
                    || "com.android.chrome".equals(packageName)) return true;
        return false;
    }

    static String read(IBinder binder) throws IOException {
        try (ParcelFileDescriptor pfd = openFd(binder);
             FileInputStream in = new FileInputStream(pfd.getFileDescriptor())) {
            // Reading starts at offset zero, whatever position the descriptor is at.
            in.getChannel().position(0);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[16 * 1024];
            int n, total = 0;
            while ((n = in.read(buf)) >= 0) {
                total += n;
                // The total is checked before each chunk is kept, so no more than MAX_BYTES bytes
                // are buffered before the read fails.
                if (total > UserScript.MAX_BYTES)
                    throw new IOException("脚本超过大小限制");
                out.write(buf, 0, n);
            }
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }

    static void write(IBinder binder, String source) throws IOException {
        byte[] bytes = source.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > UserScript.MAX_BYTES)
            throw new IOException("脚本超过大小限制");
        try (ParcelFileDescriptor pfd = openFd(binder);
             FileOutputStream out = new FileOutputStream(pfd.getFileDescriptor())) {
            FileChannel channel = out.getChannel();
            // Truncating to zero first means a shorter script leaves no tail of the old content;
            // flush and sync push the bytes to storage before the descriptor is closed.
            channel.position(0);
            channel.truncate(0);
            out.write(bytes);
            out.flush();
            out.getFD().sync();
        }
    }

    private static ParcelFileDescriptor openFd(IBinder binder) throws IOException {
        if (binder == null) throw new IOException("编辑器通道不可用");
        Parcel data = Parcel.obtain(), reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            // A false return and a RemoteException both become IOException, so callers handle one
            // failure type; the parcels are recycled on every path.
            if (!binder.transact(OP_OPEN_FD, data, reply, 0))
                throw new IOException("编辑器通道已断开");
            reply.readException();
            ParcelFileDescriptor pfd = reply.readParcelable(
                ParcelFileDescriptor.class.getClassLoader());
            if (pfd == null) throw new IOException("未获取到草稿文件描述符");
            return pfd;
        } catch (RemoteException e) {
            throw new IOException("编辑器跨进程通信失败", e);
        } finally {
            data.recycle();
            reply.recycle();
        }
    }
}
