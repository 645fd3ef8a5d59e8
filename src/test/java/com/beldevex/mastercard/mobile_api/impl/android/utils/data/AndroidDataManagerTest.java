package com.beldevex.mastercard.mobile_api.impl.android.utils.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Stored data and card images: by key, and downloaded once from a URI then served from the cache. */
@RunWith(RobolectricTestRunner.class)
public class AndroidDataManagerTest {

    private static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    @Test
    public void storesDataAndDecodesStoredImages() throws Exception {
        AndroidDataManager data = new AndroidDataManager(RuntimeEnvironment.getApplication());
        assertNull(data.getData("card.bin"));
        data.storeData("card.bin", new byte[] {1, 2, 3});
        assertArrayEquals(new byte[] {1, 2, 3}, data.getData("card.bin"));
        data.storeData("card.png", png(4, 3));
        Bitmap image = data.getBitmap("card.png");
        assertEquals(4, image.getWidth());
        assertEquals(3, image.getHeight());
        assertNull(data.getBitmap("none.png"));
    }

    @Test
    public void downloadsAnImageOnceAndCachesIt() throws Exception {
        final byte[] png = png(5, 2);
        final AtomicInteger hits = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            boolean found = exchange.getRequestURI().getPath().equals("/card.png");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? png.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (found) {
                    out.write(png);
                }
            }
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            AndroidDataManager data = new AndroidDataManager(RuntimeEnvironment.getApplication());
            Bitmap image = data.getBitmap(new URI(base + "/card.png"));
            assertEquals(5, image.getWidth());
            assertEquals(2, image.getHeight());
            assertEquals(2, new AndroidDataManager(RuntimeEnvironment.getApplication())
                    .getBitmap(new URI(base + "/card.png")).getHeight());
            assertEquals(1, hits.get());

            assertNull(data.getBitmap(new URI(base + "/missing.png")));
            assertEquals(2, hits.get());
        } finally {
            server.stop(0);
        }
    }
}
