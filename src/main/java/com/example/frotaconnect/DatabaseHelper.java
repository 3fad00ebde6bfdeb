package com.example.frotaconnect;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Local SQLite schema for offline use. Tables are joined by text columns (pedidos.carga to
 * cargas.carga, produtos_pedido.pedido to pedidos.numero_pedido) with no foreign keys. The UNIQUE
 * columns carga and numero_pedido reject repeated rows on insert. Every CREATE uses IF NOT EXISTS,
 * so onUpgrade can reuse onCreate after dropping.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    // --- Parâmetros de Configuração do Banco ---
    private static final String NAME = "frotaconnect.db";
    // Ao aumentar a versão, onUpgrade roda e recria o banco.
    private static final int VERSION = 6;

    public DatabaseHelper(Context context) {
        // VERSION is passed here. Raising it makes devices that already have the file run
        // onUpgrade on next open.
        super(context, NAME, null, VERSION);
    }

    // ==========================================================================================
    //    CRIAÇÃO DO BANCO DE DADOS
    //    Este método roda quando o banco ainda não existe.
    //    Ele cria todas as tabelas necessárias para o modo Offline.
    // ==========================================================================================
    @Override
    public void onCreate(SQLiteDatabase db) {

        // 1. Tabela Cargas
        db.execSQL("CREATE TABLE IF NOT EXISTS cargas (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " + // Chave primária local
                "carga TEXT UNIQUE, " + // Nome da carga usado nas chamadas
                "status_ TEXT, " +      // Status atual da carga
                "motorista TEXT, " +    // Nome do motorista
                "dados_json TEXT" +
                ")");

        // 2. Tabela Pedidos (Dados dos pedidos da carga)
        db.execSQL("CREATE TABLE IF NOT EXISTS pedidos (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "numero_pedido TEXT UNIQUE, " + // Nro único do pedido
                "cliente_nome TEXT, " +         // Nome do cliente
                "endereco TEXT, " +             // Endereço de entrega
                "cidade TEXT, " +
                "status_ TEXT, " +              // Status do pedido (Pendente, Entregue...)
                "carga TEXT, " +
                "ordem INTEGER, " +             // Campo de ordenação
                "observacoes TEXT" +
                ")");

        // 3. Tabela Itens dos Pedidos
        db.execSQL("CREATE TABLE IF NOT EXISTS produtos_pedido (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "codigo_produto TEXT, " +        // Código do produto
                "pedido TEXT, " +                // Número do pedido pai
                "descricao_produto TEXT, " +     // Nome do produto
                "quantidade TEXT, " +
                "valor_unitario TEXT, " +
                "peso TEXT, " +
                "status_ TEXT, " +             // Status do item
                "observacoes TEXT" +
                ")");

        // 4. Tabela de Assinaturas (Fila de envio de entregas realizadas)
        // Cada entrega com o Nro. Pedido, a imagem e Data/Hora.
        // O campo 'sincronizado' controla o que precisa ir para o servidor.
        db.execSQL("CREATE TABLE IF NOT EXISTS assinaturas (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "pedido TEXT, " +
                "imagem TEXT, " +
                "data_hora TEXT, " +
                "localizacao TEXT, " +
                "sincronizado INTEGER DEFAULT 0" + // 0 = Pendente, 1 = Enviado
                ")");

        // 5. Tabela de Pontos Offline
        db.execSQL("CREATE TABLE IF NOT EXISTS pontos_offline (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "usuario TEXT, " +
                "tipo TEXT, " +
                "data_hora TEXT, " +
                "latitude TEXT, " +
                "longitude TEXT" +
                ")");

        // 6. Tabela de Viagens
        db.execSQL("CREATE TABLE IF NOT EXISTS viagens (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "usuario TEXT, " +
                "placa TEXT, " +
                "km INTEGER, " +        // KM Inicial
                "km_final INTEGER, " +  // KM Final
                "distancia INTEGER, " + // Distancia
                "data_inicio TEXT, " +
                "hora_inicio TEXT, " +
                "data_termino TEXT, " +
                "hora_termino TEXT, " +
                "sincronizado INTEGER DEFAULT 0" + //Define se houve ou não a sincronização com a base de dados
                ")");
    }

    // ==========================================================================================
    //    MIGRAÇÃO DO BANCO (UPGRADE)
    //    Este método roda se você aumentar o número do VERSION.
    //    Estratégia simples: Apaga as tabelas antigas e cria tudo de novo com a estrutura atual.
    // ==========================================================================================
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Apaga tabelas existentes (Limpeza total)
        db.execSQL("DROP TABLE IF EXISTS cargas");
        db.execSQL("DROP TABLE IF EXISTS pedidos");
        db.execSQL("DROP TABLE IF EXISTS produtos_pedido");
        // Dropping assinaturas and viagens also discards rows still at sincronizado = 0, so
        // anything not yet sent is lost when VERSION rises.
        db.execSQL("DROP TABLE IF EXISTS assinaturas");
        db.execSQL("DROP TABLE IF EXISTS viagens");
        db.execSQL("DROP TABLE IF EXISTS pontos_offline");

        // Recria as tabelas limpas com a estrutura correta
        onCreate(db);
    }
}
