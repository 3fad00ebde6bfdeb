/*
 * Shows one delivery order's header, its products and a general note, lets the driver set each
 * product's status and save notes, and closes the delivery with a recipient signature. onCreate
 * reads the order number, client and address from the launching Intent and calls
 * buscarDadosLocais. That method loads the order row and its products from SQLite into listaItens,
 * the list the inner adapter displays and edits. Confirming the signature dialog stores name,
 * document and bitmap in fields, then registrarEntregaOffline writes the signature and Entregue
 * statuses in one transaction, builds a one-page PDF receipt from the same fields and list, offers
 * it through a share chooser and closes the screen two seconds later. numeroPedido is the key for
 * every query and update, so it must be set before any of them run.
 */
package com.example.frotaconnect;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class EntregaDetalheActivity extends AppCompatActivity {
    /**
     * Delivery sequence read from pedidos.ordem; 0 means none, and only values above 0 change the
     * title and add the SEQ label to the PDF.
     */
    int ordemEntrega = 0;
    DatabaseHelper dbHelper;
    TextView txtCliente, txtEndereco;
    Button btnNavegar, btnFinalizar, btnSalvarObsGeral;
    EditText editObsGeral;
    RecyclerView recyclerItens;

    String numeroPedido, nomeCliente, enderecoCliente;
    /**
     * Filled only by the signature dialog's confirm handler just before registrarEntregaOffline
     * runs; gerarPDF prints name and document only when the name is non-empty and the image only
     * when the bitmap is non-null.
     */
    Bitmap bitmapAssinatura;
    /**
     * Shared with the adapter by reference, so status changes the adapter makes on ItemEntrega
     * objects are what gerarPDF later reads; buscarDadosLocais clears and refills it.
     */
    List<ItemEntrega> listaItens = new ArrayList<>();
    String nomeRecebedorFinal = "";
    String docRecebedorFinal = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_entrega_detalhe);
        dbHelper = new DatabaseHelper(this);

        numeroPedido = getIntent().getStringExtra("pedido");
        // Trimmed because the value is matched exactly against numero_pedido and pedido in every
        // query and update; a missing extra stays null.
        if (numeroPedido != null) numeroPedido = numeroPedido.trim();
        nomeCliente = getIntent().getStringExtra("cliente");
        enderecoCliente = getIntent().getStringExtra("endereco");

        txtCliente = findViewById(R.id.txtClienteHeader);
        txtEndereco = findViewById(R.id.txtEnderecoHeader);
        btnNavegar = findViewById(R.id.btnAbrirGPS);
        btnFinalizar = findViewById(R.id.btnFinalizarEntrega);
        editObsGeral = findViewById(R.id.editObsGeral);
        btnSalvarObsGeral = findViewById(R.id.btnSalvarObsGeral);
        recyclerItens = findViewById(R.id.recyclerItensEntrega);

        txtCliente.setText(nomeCliente);
        txtEndereco.setText(enderecoCliente);
        recyclerItens.setLayoutManager(new LinearLayoutManager(this));

        btnNavegar.setOnClickListener(v -> abrirGPS());
        btnFinalizar.setOnClickListener(v -> mostrarDialogoAssinatura());
        btnSalvarObsGeral.setOnClickListener(v -> salvarObsGeralLocal());

        buscarDadosLocais();
    }

    private void buscarDadosLocais() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        listaItens.clear();

        try {
            // Busca ordem e observações do pedido
            Cursor cPedido = db.rawQuery("SELECT observacoes, ordem FROM pedidos WHERE numero_pedido = ?", new String[]{numeroPedido});
            // Only the first matching row is read; a missing order leaves the note empty and
            // ordemEntrega at 0. For ordem 3 and order 123 the title becomes "3 - Pedido 123".
            if (cPedido.moveToFirst()) {
                String obs = cPedido.getString(0);
                editObsGeral.setText(obs != null ? obs : "");
                if (!cPedido.isNull(1)) {
                    this.ordemEntrega = cPedido.getInt(1);
                    if (this.ordemEntrega > 0) {
                        setTitle(this.ordemEntrega + " - Pedido " + numeroPedido);
                        txtCliente.setText(nomeCliente);
                    }
                }
            }
            cPedido.close();

            String sqlItens = "SELECT codigo_produto, descricao_produto, quantidade, status_, observacoes";
            boolean temValor = false;
            Cursor checkCols = db.rawQuery("PRAGMA table_info(produtos_pedido)", null);
            while(checkCols.moveToNext()) { if(checkCols.getString(1).equals("valor_unitario")) temValor = true; }
            checkCols.close();

            if(temValor) sqlItens += ", valor_unitario, peso";
            sqlItens += " FROM produtos_pedido WHERE pedido = ?";

            // Columns are read by position, so the SELECT list must keep its order, with
            // valor_unitario at index 5 and peso at index 6.
            Cursor cItens = db.rawQuery(sqlItens, new String[]{numeroPedido});

            if (cItens.moveToFirst()) {
                do {
                    String cod = cItens.getString(0);
                    String desc = cItens.getString(1);
                    String qtd = cItens.getString(2);
                    String stat = cItens.getString(3);
                    String obs = cItens.getString(4);
                    String val = temValor ? cItens.getString(5) : "0";
                    String pes = temValor ? cItens.getString(6) : "0";
                    listaItens.add(new ItemEntrega(cod, desc, qtd, stat, obs, val, pes));
                } while (cItens.moveToNext());
            }
            cItens.close();
            // A new adapter is set on every load, and it receives the same listaItens instance
            // rather than a copy.
            ProdutosEntregaAdapter adapter = new ProdutosEntregaAdapter(this, listaItens, numeroPedido);
            recyclerItens.setAdapter(adapter);

        } catch (Exception e) {
            Toast.makeText(this, "Erro BD: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Overwrites pedidos.observacoes with the field's current text, empty text included; the toast
     * appears even when no row matches.
     */
    private void salvarObsGeralLocal() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("observacoes", editObsGeral.getText().toString());
        db.update("pedidos", cv, "numero_pedido = ?", new String[]{numeroPedido});
        Toast.makeText(this, "Obs salva!", Toast.LENGTH_SHORT).show();
    }

    /**
     * Builds a geo URI that uses the address as a search query. It targets the Google Maps package
     * when that app resolves it, and otherwise sends the same URI to any app that handles it.
     */
    private void abrirGPS() {
        Uri uri = Uri.parse("geo:0,0?q=" + Uri.encode(enderecoCliente));
        Intent i = new Intent(Intent.ACTION_VIEW, uri);
        i.setPackage("com.google.android.apps.maps");
        if (i.resolveActivity(getPackageManager()) != null) startActivity(i);
        else startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    /**
     * Full-screen dialog. Confirming requires a non-empty trimmed name and document, copies them
     * and the drawn bitmap into the activity fields, then closes the dialog and records the
     * delivery; dismissing it any other way records nothing.
     */
    private void mostrarDialogoAssinatura() {
        Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(R.layout.dialog_assinatura);
        EditText editNome = dialog.findViewById(R.id.editNomeRecebedor);
        EditText editDoc = dialog.findViewById(R.id.editDocRecebedor);
        SignatureView signatureView = dialog.findViewById(R.id.signatureView);

        // Clearing affects only the drawing; the typed name and document stay.
        dialog.findViewById(R.id.btnLimparAssinatura).setOnClickListener(v -> signatureView.clear());
        dialog.findViewById(R.id.btnConfirmarAssinatura).setOnClickListener(v -> {
            String nome = editNome.getText().toString().trim();
            String doc = editDoc.getText().toString().trim();
            if (nome.isEmpty() || doc.isEmpty()) { Toast.makeText(this, "Preencha dados.", Toast.LENGTH_SHORT).show(); return; }
            nomeRecebedorFinal = nome; docRecebedorFinal = doc; bitmapAssinatura = signatureView.getSignatureBitmap();
            dialog.dismiss(); registrarEntregaOffline();
        });
        dialog.show();
    }

    /**
     * The signature insert and both status updates run in one transaction. insertOrThrow throws on
     * failure, so the catch runs before setTransactionSuccessful, and endTransaction in finally
     * rolls all three back.
     */
    private void registrarEntregaOffline() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            db.beginTransaction();
            String imgBase64 = bitmapToBase64(bitmapAssinatura);
            String dataHora = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());

            ContentValues cvAssin = new ContentValues();
            cvAssin.put("pedido", numeroPedido);
            cvAssin.put("imagem", imgBase64);
            cvAssin.put("data_hora", dataHora);
            cvAssin.put("localizacao", "Offline");
            cvAssin.put("sincronizado", 0);
            db.insertOrThrow("assinaturas", null, cvAssin);

            ContentValues cvPed = new ContentValues();
            cvPed.put("status_", "Entregue");
            // Every product row of the order becomes Entregue as well, replacing any Descarregando
            // status set in the list.
            db.update("pedidos", cvPed, "numero_pedido = ?", new String[]{numeroPedido});

            ContentValues cvProd = new ContentValues();
            cvProd.put("status_", "Entregue");
            db.update("produtos_pedido", cvProd, "pedido = ?", new String[]{numeroPedido});

            // Once marked successful, the transaction commits in finally even if PDF creation or
            // sharing below throws. Such an exception only skips the sharing and the delayed
            // finish and shows an error toast.
            db.setTransactionSuccessful();
            Toast.makeText(this, "Entrega Finalizada!", Toast.LENGTH_SHORT).show();

            // Gera PDF e oferece compartilhamento automaticamente
            File pdf = gerarPDF();
            if (pdf != null) compartilharPDF(pdf);

            // The Handler is bound to the calling thread's looper, here the main thread, so finish
            // runs two seconds later even while the share chooser is on screen.
            new Handler().postDelayed(this::finish, 2000);
        } catch (Exception e) { Toast.makeText(this, "Erro: " + e.getMessage(), Toast.LENGTH_SHORT).show(); }
        finally { if (db.inTransaction()) db.endTransaction(); }
    }

    /**
     * PNG is lossless, so the quality argument 70 does not change the bytes. Base64.DEFAULT output
     * includes line breaks, and the resulting text is what goes into assinaturas.imagem.
     */
    private String bitmapToBase64(Bitmap bitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 70, byteArrayOutputStream);
        return Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);
    }

    // --- GERAÇÃO DE PDF ---
    private File gerarPDF() {
        PdfDocument document = new PdfDocument();
        PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(595, 842, 1).create(); // A4 Portrait
        PdfDocument.Page page = document.startPage(pageInfo);
        Canvas canvas = page.getCanvas();

        Paint pBold = new Paint(); pBold.setColor(Color.BLACK); pBold.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)); pBold.setTextSize(10);
        Paint pNormal = new Paint(); pNormal.setColor(Color.BLACK); pNormal.setTextSize(10);
        Paint pTitle = new Paint(); pTitle.setColor(Color.BLACK); pTitle.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)); pTitle.setTextSize(16);
        Paint pLine = new Paint(); pLine.setColor(Color.LTGRAY); pLine.setStrokeWidth(1);

        int y = 40;
        int marginX = 20;

        // Cabeçalho
        canvas.drawText("PEDIDO", marginX, y, pTitle);
        String dataAtual = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(new Date());
        String horaAtual = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date());

        // Right alignment makes x 575 the right edge of these three lines, 20 points in from the
        // page edge; alignment goes back to left right after.
        pNormal.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText("Data: " + dataAtual, 575, y - 10, pNormal);
        canvas.drawText("Hora: " + horaAtual, 575, y, pNormal);
        canvas.drawText("Pag: 001", 575, y + 10, pNormal);
        pNormal.setTextAlign(Paint.Align.LEFT);

        y += 15; canvas.drawLine(marginX, y, 575, y, pBold);
        // Traced from y 40, the order number baseline is 75, the client block starts at 100, the
        // product header lands at 232 and the first item row at 252.
        y += 20; canvas.drawText("Nro:", marginX, y, pBold); pTitle.setTextSize(14); canvas.drawText(numeroPedido, marginX + 30, y, pTitle);

        if (this.ordemEntrega > 0) {
            // Once a sequence is shown, pBold stays at size 12 for every later bold label.
            pBold.setTextSize(12);
            canvas.drawText("SEQ: " + this.ordemEntrega, 250, y, pBold);
        }
        y += 25;

        // Cliente
        int colL1 = marginX; int colV1 = marginX + 60;
        // The client name fills both Cliente and Razão. Bairro, Cidade, UF and CEP, like Embarque,
        // freight and carrier below, are fixed text.
        canvas.drawText("Cliente:", colL1, y, pBold); canvas.drawText(nomeCliente, colV1, y, pNormal);
        y += 15; canvas.drawText("Razão:", colL1, y, pBold); canvas.drawText(nomeCliente, colV1, y, pNormal);
        y += 15; canvas.drawText("Endereço:", colL1, y, pBold); canvas.drawText(enderecoCliente, colV1, y, pNormal);
        canvas.drawText("Bairro:", 400, y, pBold); canvas.drawText("-", 440, y, pNormal);
        y += 15; canvas.drawText("Cidade:", colL1, y, pBold); canvas.drawText("Ver Endereço", colV1, y, pNormal);
        canvas.drawText("UF:", 300, y, pBold); canvas.drawText("-", 320, y, pNormal);
        canvas.drawText("CEP:", 400, y, pBold); canvas.drawText("-", 430, y, pNormal);

        // Detalhes
        y += 25; canvas.drawLine(marginX, y, 575, y, pLine);
        y += 15; canvas.drawText("Embarque:", colL1, y, pBold); canvas.drawText("Deposito", colV1, y, pNormal);
        canvas.drawText("Frete pago:", 300, y, pBold); canvas.drawText("CIF", 360, y, pNormal);
        y += 15; canvas.drawText("Transp:", colL1, y, pBold); canvas.drawText("Frota Própria", colV1, y, pNormal);

        // --- TABELA DE PRODUTOS ---
        y += 20; canvas.drawLine(marginX, y, 575, y, pBold); y += 12;

        // Cabeçalhos
        int cCod = marginX, cQtd = marginX + 60, cDesc = marginX + 100, cIpi = 400, cUnit = 450, cTot = 520;
        // Header and rows share these x positions: code 20, quantity 80 and description 120, then
        // IPI, unit value and total at 400, 450 and 520.
        canvas.drawText("CODIGO", cCod, y, pBold);
        canvas.drawText("QTDE", cQtd, y, pBold);
        canvas.drawText("DESCRICAO", cDesc, y, pBold);
        canvas.drawText("IPI", cIpi, y, pBold);
        canvas.drawText("UNIT R$", cUnit, y, pBold);
        canvas.drawText("TOTAL R$", cTot, y, pBold);

        y += 5; canvas.drawLine(marginX, y, 575, y, pLine); y += 15;

        double totalValor = 0;
        double totalQtd = 0;
        double totalPeso = 0;
        DecimalFormat df = new DecimalFormat("#,##0.00");
        pNormal.setTextSize(9);

        // Totals include every item. With quantity "2,5", unit value "10" and weight "1,2", the
        // row total is 25.00 and the gross weight grows by 3.00.
        for (ItemEntrega item : listaItens) {
            // Quantities may use a comma decimal separator, so it is swapped for a dot before
            // parsing; a value that still does not parse counts as zero.
            double qtd = numero(item.quantidade);
            double valUnit = numero(item.valorUnitario);
            double pesoUnit = numero(item.peso);

            double valTotal = qtd * valUnit;
            totalValor += valTotal;
            totalQtd += qtd;
            totalPeso += (qtd * pesoUnit);

            // Rows stop past y 530, leaving room for the totals above the signature block at the
            // bottom; items after that point are left out of the table but still counted in the
            // totals.
            if (y > 530) continue; // Simplificado: não cria multi-página

            // Rows sit 12 points apart starting at 252, so baselines 252 to 528 fit 24 items; the
            // 25th sees y 540 and is skipped.
            canvas.drawText(item.codigo, cCod, y, pNormal);
            canvas.drawText(df.format(qtd), cQtd, y, pNormal);

            // Trunca descrição
            String desc = item.descricao.length() > 45 ? item.descricao.substring(0, 45) + "..." : item.descricao;
            canvas.drawText(desc, cDesc, y, pNormal);

            // IPI fixo em zero
            canvas.drawText("0,00", cIpi, y, pNormal);
            canvas.drawText(df.format(valUnit), cUnit, y, pNormal);
            canvas.drawText(df.format(valTotal), cTot, y, pNormal);

            y += 12;
        }

        // With no items this line falls at y 252; with 24 or more items it falls at 540, the
        // lowest point the table reaches.
        canvas.drawLine(marginX, y, 575, y, pBold);
        y += 15;

        // Observações de Garantia
        pNormal.setTextSize(6);
        canvas.drawText("GARANTIA DE PRODUTOS DEPENDE DE ANALISE DO FABRICANTE. PREÇOS SUJEITOS A ALTERAÇÃO.", marginX, y, pNormal);

        // Resumo Final (Valores)
        y += 15; pNormal.setTextSize(10);
        canvas.drawLine(marginX, y, 575, y, pBold); y += 12;
        canvas.drawText("Vendedor: -", marginX, y, pBold);
        canvas.drawText("Qtde Itens:", 200, y, pBold); canvas.drawText(df.format(totalQtd), 260, y, pNormal);
        canvas.drawText("Entrega:", 350, y, pBold); canvas.drawText(new SimpleDateFormat("dd/MM/yyyy").format(new Date()), 400, y, pNormal);

        y += 15;
        canvas.drawText("Peso Bruto:", 200, y, pBold); canvas.drawText(df.format(totalPeso), 260, y, pNormal);

        // --- OBSERVAÇÕES DO ENTREGADOR ---
        y += 20;
        // Desenha um bloco cinza claro para destacar
        Paint pFill = new Paint(); pFill.setColor(Color.parseColor("#F3F4F6"));
        canvas.drawRect(marginX, y, 575, y + 40, pFill);

        // Reads the note field rather than the database, so text typed on screen but not saved
        // still appears in the PDF.
        String obsGeral = editObsGeral.getText().toString();
        if(obsGeral.isEmpty()) obsGeral = "Sem observações.";
        canvas.drawText("Obs: " + obsGeral, marginX + 5, y + 15, pNormal);
        y += 50;

        // Total a Pagar Destaque
        canvas.drawLine(marginX, y, 575, y, pBold);
        y += 20;
        pTitle.setTextSize(12);
        // The label is drawn with pBold. pTitle returns to size 16 for the amount, which is the
        // sum of quantity times unit value over every item.
        canvas.drawText("Total a Pagar", 400, y, pBold);
        pTitle.setTextSize(16);
        canvas.drawText("R$ " + df.format(totalValor), 480, y, pTitle);

        // --- ASSINATURAS ---
        y = 750;
        // Integer division splits the 555 points into four columns of 138; the last line runs to
        // 575 and takes up the 3-point remainder.
        int wCol = (575 - marginX) / 4;
        canvas.drawLine(marginX, y, marginX + wCol - 10, y, pBold);
        canvas.drawLine(marginX + wCol, y, marginX + (wCol * 2) - 10, y, pBold);
        canvas.drawLine(marginX + (wCol * 2), y, marginX + (wCol * 3) - 10, y, pBold);
        canvas.drawLine(marginX + (wCol * 3), y, 575, y, pBold);

        y += 15; pNormal.setTextSize(8);
        pNormal.setTextAlign(Paint.Align.CENTER);
        // The labels are centred at x 89, 227, 365 and 503, the middles of the four columns.
        canvas.drawText("Data Recebimento", marginX + (wCol / 2), y, pNormal);
        canvas.drawText("Assinatura Recebedor", marginX + wCol + (wCol / 2), y, pNormal);
        canvas.drawText("Separado por", marginX + (wCol * 2) + (wCol / 2), y, pNormal);
        canvas.drawText("Conferido por", marginX + (wCol * 3) + (wCol / 2), y, pNormal);

        // Assinatura
        if (!nomeRecebedorFinal.isEmpty()) {
            canvas.drawText(nomeRecebedorFinal, marginX + wCol + (wCol/2), y + 10, pNormal);
            canvas.drawText("Doc: " + docRecebedorFinal, marginX + wCol + (wCol/2), y + 20, pNormal);
        }
        // The signature is scaled to 100 by 50 and placed at x 177 to 277, centred on the second
        // column, and y 695 to 745, just above the line at 750.
        if (bitmapAssinatura != null) {
            Bitmap bitScaled = Bitmap.createScaledBitmap(bitmapAssinatura, 100, 50, false);
            canvas.drawBitmap(bitScaled, marginX + wCol + (wCol/2) - 50, y - 70, null);
        }

        document.finishPage(page);
        // Saving again for the same order overwrites this file.
        File file = new File(getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "entrega_" + numeroPedido + ".pdf");
        try (FileOutputStream saida = new FileOutputStream(file)) {
            document.writeTo(saida);
            return file;
        } catch (IOException e) {
            return null;
        } finally {
            document.close();
        }
    }

    /**
     * A comma becomes a dot before parsing, so "2,5" gives 2.5. Null gives 0, and anything still
     * unparsable, such as "1.234,5" (which becomes "1.234.5"), also gives 0.
     */
    private static double numero(String valor) {
        try {
            return Double.parseDouble((valor != null ? valor : "0").replace(",", "."));
        } catch (NumberFormatException e) { return 0; }
    }

    /**
     * Shares through a content URI whose authority is the package name plus ".provider".
     * getUriForFile throws IllegalArgumentException when no FileProvider with that authority
     * covers the file, and the catch turns any failure into a toast. The read grant lets the
     * chosen app open the file.
     */
    private void compartilharPDF(File pdfFile) {
        try {
            Uri uri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", pdfFile);
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("application/pdf");
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(shareIntent, "Enviar Comprovante"));
        } catch (Exception e) {
            Toast.makeText(this, "Erro ao compartilhar", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Holds one product row as the raw database strings; status is the only field changed
     * afterwards, by the adapter.
     */
    public static class ItemEntrega {
        String codigo, descricao, quantidade, status, observacao, valorUnitario, peso;
        public ItemEntrega(String c, String d, String q, String s, String o, String v, String p) {
            codigo=c; descricao=d; quantidade=q; status=s; observacao=o; valorUnitario=v; peso=p;
        }
    }

    /**
     * An inner class so it can use the activity's dbHelper; it edits the same ItemEntrega objects
     * that the PDF later reads.
     */
    public class ProdutosEntregaAdapter extends RecyclerView.Adapter<ProdutosEntregaAdapter.ViewHolder> {
        private Context context;
        private List<ItemEntrega> lista;
        private String pedidoId;

        public ProdutosEntregaAdapter(Context context, List<ItemEntrega> lista, String pedidoId) {
            this.context = context; this.lista = lista; this.pedidoId = pedidoId;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(context).inflate(R.layout.item_produto_entrega, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int pos) {
            // Listeners are set again on each bind, so a recycled row always acts on the item it
            // currently shows.
            ItemEntrega item = lista.get(pos);
            holder.txtNome.setText(item.descricao);
            holder.txtQtd.setText(item.quantidade + " UN");
            holder.txtCod.setText("Cód: " + item.codigo);
            holder.editObs.setText(item.observacao);

            // The status match ignores case; any other value, null included, gets the neutral
            // colours.
            if ("Entregue".equalsIgnoreCase(item.status)) {
                holder.btnEntregue.setBackgroundColor(Color.parseColor("#10B981"));
                holder.btnEntregue.setTextColor(Color.WHITE);
                holder.btnDesc.setBackgroundColor(Color.parseColor("#F3F4F6"));
                holder.btnDesc.setTextColor(Color.parseColor("#666666"));
            } else if ("Descarregando".equalsIgnoreCase(item.status)) {
                holder.btnDesc.setBackgroundColor(Color.parseColor("#F59E0B"));
                holder.btnDesc.setTextColor(Color.WHITE);
                holder.btnEntregue.setBackgroundColor(Color.parseColor("#F3F4F6"));
                holder.btnEntregue.setTextColor(Color.parseColor("#666666"));
            } else {
                // Views are recycled, so the neutral branch resets both backgrounds and text colours.
                holder.btnEntregue.setBackgroundColor(Color.parseColor("#F3F4F6"));
                holder.btnEntregue.setTextColor(Color.parseColor("#666666"));
                holder.btnDesc.setBackgroundColor(Color.parseColor("#F3F4F6"));
                holder.btnDesc.setTextColor(Color.parseColor("#666666"));
            }

            holder.btnEntregue.setOnClickListener(v -> atualizarStatusItem(item, "Entregue", holder));
            holder.btnDesc.setOnClickListener(v -> atualizarStatusItem(item, "Descarregando", holder));
            holder.btnSalvar.setOnClickListener(v -> atualizarObsItem(item, holder.editObs.getText().toString()));
        }

        /**
         * Updates the database row first, then the in-memory status, then rebinds this row so its
         * colours follow the new state. Matching by order and product code updates every row with
         * that code in the order.
         */
        private void atualizarStatusItem(ItemEntrega item, String novoStatus, ViewHolder holder) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("status_", novoStatus);
            db.update("produtos_pedido", cv, "pedido = ? AND codigo_produto = ?", new String[]{pedidoId, item.codigo});
            item.status = novoStatus;
            notifyItemChanged(holder.getAdapterPosition());
        }

        /**
         * Saves the text read at click time; ItemEntrega.observacao keeps its loaded value until
         * buscarDadosLocais runs again.
         */
        private void atualizarObsItem(ItemEntrega item, String obs) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("observacoes", obs);
            db.update("produtos_pedido", cv, "pedido = ? AND codigo_produto = ?", new String[]{pedidoId, item.codigo});
            Toast.makeText(context, "Obs salva!", Toast.LENGTH_SHORT).show();
        }

        @Override public int getItemCount() { return lista.size(); }
        /**
         * Looks up each row's views once, so binding does not search the layout again.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            TextView txtNome, txtQtd, txtCod; Button btnDesc, btnEntregue; EditText editObs; ImageButton btnSalvar;
            public ViewHolder(View v) { super(v);
                txtNome = v.findViewById(R.id.txtNomeProduto); txtQtd = v.findViewById(R.id.txtQtdProduto);
                txtCod = v.findViewById(R.id.txtCodigoProduto); btnDesc = v.findViewById(R.id.btnDescarregando);
                btnEntregue = v.findViewById(R.id.btnEntregue); editObs = v.findViewById(R.id.editObsItem); btnSalvar = v.findViewById(R.id.btnSalvarItem);
            }
        }
    }
}
