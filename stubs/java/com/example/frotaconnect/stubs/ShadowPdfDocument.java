package com.example.frotaconnect.stubs;

// Stand-in do motor de PDF do Android (android.graphics.pdf.PdfDocument), que não tem backend no
// Robolectric: cada página é um Bitmap branco onde o app desenha, e writeTo grava um PDF com cada
// página como imagem.

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.Deflater;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfDocument.class)
public class ShadowPdfDocument {

    private final List<Bitmap> paginas = new ArrayList<>();

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
        Bitmap bitmap = Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        paginas.add(bitmap);
        return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, new Canvas(bitmap)),
                ClassParameter.from(PdfDocument.PageInfo.class, info));
    }

    /**
     * Ignores the page, unlike Android, which throws IllegalStateException when it is not the
     * current page or was already finished.
     */
    @Implementation
    protected void finishPage(PdfDocument.Page page) {
    }

    /**
     * Does nothing, so the document stays usable afterwards, unlike Android, where later calls
     * throw IllegalStateException.
     */
    @Implementation
    protected void close() {
    }

    @Implementation
    protected void writeTo(OutputStream saida) throws IOException {
        List<byte[]> objetos = new ArrayList<>();
        StringBuilder filhos = new StringBuilder();
        int n = 3; // 1: catálogo, 2: árvore de páginas; cada página usa 3 objetos a partir do 3
        for (Bitmap b : paginas) {
            int w = b.getWidth(), h = b.getHeight();
            filhos.append(n).append(" 0 R ");
            objetos.add(texto("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + w + " " + h + "] /Resources << /XObject << /Im0 "
                    + (n + 2) + " 0 R >> >> /Contents " + (n + 1) + " 0 R >>"));
            objetos.add(fluxo("", ("q " + w + " 0 0 " + h + " 0 0 cm /Im0 Do Q").getBytes(StandardCharsets.US_ASCII)));
            objetos.add(fluxo("/Type /XObject /Subtype /Image /Width " + w + " /Height " + h
                    + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /FlateDecode ", comprimir(rgb(b))));
            n += 3;
        }
        objetos.add(0, texto("<< /Type /Catalog /Pages 2 0 R >>"));
        objetos.add(1, texto("<< /Type /Pages /Kids [" + filhos + "] /Count " + paginas.size() + " >>"));

        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        pdf.write("%PDF-1.4\n".getBytes(StandardCharsets.US_ASCII));
        long[] posicoes = new long[objetos.size()];
        for (int i = 0; i < objetos.size(); i++) {
            posicoes[i] = pdf.size();
            pdf.write(((i + 1) + " 0 obj\n").getBytes(StandardCharsets.US_ASCII));
            pdf.write(objetos.get(i));
            pdf.write("\nendobj\n".getBytes(StandardCharsets.US_ASCII));
        }
        long xref = pdf.size();
        StringBuilder fim = new StringBuilder("xref\n0 " + (objetos.size() + 1) + "\n0000000000 65535 f \n");
        for (long p : posicoes) fim.append(String.format("%010d 00000 n \n", p));
        fim.append("trailer\n<< /Size ").append(objetos.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        pdf.write(fim.toString().getBytes(StandardCharsets.US_ASCII));
        pdf.writeTo(saida);
        saida.flush();
    }

    private static byte[] texto(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    private static byte[] fluxo(String dicionario, byte[] dados) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(texto("<< " + dicionario + "/Length " + dados.length + " >>\nstream\n"));
        out.write(dados);
        out.write(texto("\nendstream"));
        return out.toByteArray();
    }

    private static byte[] rgb(Bitmap b) {
        int w = b.getWidth(), h = b.getHeight();
        int[] pixels = new int[w * h];
        b.getPixels(pixels, 0, w, 0, 0, w, h);
        byte[] rgb = new byte[w * h * 3];
        for (int i = 0; i < pixels.length; i++) {
            rgb[3 * i] = (byte) (pixels[i] >> 16);
            rgb[3 * i + 1] = (byte) (pixels[i] >> 8);
            rgb[3 * i + 2] = (byte) pixels[i];
        }
        return rgb;
    }

    private static byte[] comprimir(byte[] dados) {
        Deflater deflater = new Deflater();
        deflater.setInput(dados);
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] bloco = new byte[8192];
        while (!deflater.finished()) out.write(bloco, 0, deflater.deflate(bloco));
        deflater.end();
        return out.toByteArray();
    }
}
