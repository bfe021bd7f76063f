/*
 * Serves a generated PNG over HTTP on the loopback address so that Glide and
 * JsonService.getBitmapFromURL can load real images in tests; close() stops the server.
 */
package com.fentevo.mobileapp;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import javax.imageio.ImageIO;

/** Serves a PNG image at /image.png on 127.0.0.1, and 404 for any other path. */
class ImageServer implements AutoCloseable {

    private final HttpServer server;

    ImageServer() throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An 8x8 RGB image is encoded once, and every request for the path gets the same bytes.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        // Port 0 lets the system choose a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/image.png");
            // A length of -1 sends a 404 with no body; a 200 declares exactly the PNG's byte
            // count.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? png.size() : -1);
            if (found)
                exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
