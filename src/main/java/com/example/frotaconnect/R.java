package com.example.frotaconnect;

/**
 * A classe R mantém a referência para todos os recursos (layouts, strings, cores, etc.)
 * contidos no projeto. É gerada automaticamente e não deve ser editada manualmente.
 */
public final class R {
    // Construtor privado para evitar a instanciação desta classe utilitária.
    private R() {}

    /**
     * Contém referências a todas as cores definidas em res/values/colors.xml.
     */
    public static final class color {
        private color() {}

        /** @color/black */
        public static int black = 0x7f050021;
        /** @color/white */
        public static int white = 0x7f0503e6;
    }

    /**
     * Contém referências a todos os recursos drawable (imagens, etc.) do projeto.
     */
    public static final class drawable {
        private drawable() {}

        /** @drawable/bg_rounded_white */
        public static int bg_rounded_white = 0x7f07007c;
        /** @drawable/ic_launcher_background */
        public static int ic_launcher_background = 0x7f0700c8;
        /** @drawable/ic_launcher_foreground */
        public static int ic_launcher_foreground = 0x7f0700c9;
        /** @drawable/ic_logo_app */
        public static int ic_logo_app = 0x7f0700ca;
        /** @drawable/logo_header */
        public static int logo_header = 0x7f0700d4;
    }

    /**
     * Contém referências a todos os IDs de views definidos nos arquivos de layout XML.
     * Usados para encontrar e manipular views no código Java/Kotlin.
     */
    public static final class id {
        private id() {}

        /** @id/btnAbrirGPS */
        public static int btnAbrirGPS = 0x7f08006c;
        /** @id/btnAcao */
        public static int btnAcao = 0x7f08006d;
        /** @id/btnAcaoCarga */
        public static int btnAcaoCarga = 0x7f08006e;
        /** @id/btnAtualizar */
        public static int btnAtualizar = 0x7f08006f;
        /** @id/btnAtualizarLista */
        public static int btnAtualizarLista = 0x7f080070;
        /** @id/btnConfirmarAssinatura */
        public static int btnConfirmarAssinatura = 0x7f080071;
        /** @id/btnDescarregando */
        public static int btnDescarregando = 0x7f080072;
        /** @id/btnEntregue */
        public static int btnEntregue = 0x7f080073;
        /** @id/btnExpandir */
        public static int btnExpandir = 0x7f080074;
        /** @id/btnFinalizarCarga */
        public static int btnFinalizarCarga = 0x7f080075;
        /** @id/btnFinalizarEntrega */
        public static int btnFinalizarEntrega = 0x7f080076;
        /** @id/btnFinalizarPedido */
        public static int btnFinalizarPedido = 0x7f080077;
        /** @id/btnLimparAssinatura */
        public static int btnLimparAssinatura = 0x7f080078;
        /** @id/btnLogin */
        public static int btnLogin = 0x7f080079;
        /** @id/btnLogout */
        public static int btnLogout = 0x7f08007a;
        /** @id/btnRegistrar */
        public static int btnRegistrar = 0x7f08007b;
        /** @id/btnRegistrarPonto */
        public static int btnRegistrarPonto = 0x7f08007c;
        /** @id/btnSalvarItem */
        public static int btnSalvarItem = 0x7f08007d;
        /** @id/btnSalvarObs */
        public static int btnSalvarObs = 0x7f08007e;
        /** @id/btnSalvarObsGeral */
        public static int btnSalvarObsGeral = 0x7f08007f;
        /** @id/btnStatusCarregado */
        public static int btnStatusCarregado = 0x7f080080;
        /** @id/btnStatusCarregando */
        public static int btnStatusCarregando = 0x7f080081;
        /** @id/editDocRecebedor */
        public static int editDocRecebedor = 0x7f08012d;
        /** @id/editKmManual */
        public static int editKmManual = 0x7f08012e;
        /** @id/editLogin */
        public static int editLogin = 0x7f08012f;
        /** @id/editNomeRecebedor */
        public static int editNomeRecebedor = 0x7f080130;
        /** @id/editObs */
        public static int editObs = 0x7f080131;
        /** @id/editObsGeral */
        public static int editObsGeral = 0x7f080132;
        /** @id/editObsItem */
        public static int editObsItem = 0x7f080133;
        /** @id/editSenha */
        public static int editSenha = 0x7f080134;
        /** @id/layoutInicio */
        public static int layoutInicio = 0x7f08017e;
        /** @id/layoutItens */
        public static int layoutItens = 0x7f08017f;
        /** @id/layoutRegistroKm */
        public static int layoutRegistroKm = 0x7f080180;
        /** @id/listHistoricoPonto */
        public static int listHistoricoPonto = 0x7f080188;
        /** @id/main */
        public static int main = 0x7f08018c;
        /** @id/navInicio */
        public static int navInicio = 0x7f0801c7;
        /** @id/navKm */
        public static int navKm = 0x7f0801c8;
        /** @id/navPonto */
        public static int navPonto = 0x7f0801c9;
        /** @id/recyclerCargas */
        public static int recyclerCargas = 0x7f08020d;
        /** @id/recyclerEntregues */
        public static int recyclerEntregues = 0x7f08020e;
        /** @id/recyclerHistorico */
        public static int recyclerHistorico = 0x7f08020f;
        /** @id/recyclerItensEntrega */
        public static int recyclerItensEntrega = 0x7f080210;
        /** @id/recyclerPedidos */
        public static int recyclerPedidos = 0x7f080211;
        /** @id/recyclerPendentes */
        public static int recyclerPendentes = 0x7f080212;
        /** @id/recyclerProdutos */
        public static int recyclerProdutos = 0x7f080213;
        /** @id/signatureView */
        public static int signatureView = 0x7f08023d;
        /** @id/spinnerTipoPonto */
        public static int spinnerTipoPonto = 0x7f08024b;
        /** @id/spinnerVeiculos */
        public static int spinnerVeiculos = 0x7f08024c;
        /** @id/txtBemVindo */
        public static int txtBemVindo = 0x7f08029a;
        /** @id/txtCliente */
        public static int txtCliente = 0x7f08029b;
        /** @id/txtClienteHeader */
        public static int txtClienteHeader = 0x7f08029c;
        /** @id/txtClientePedido */
        public static int txtClientePedido = 0x7f08029d;
        /** @id/txtCodigoProduto */
        public static int txtCodigoProduto = 0x7f08029e;
        /** @id/txtDataHoraFim */
        public static int txtDataHoraFim = 0x7f08029f;
        /** @id/txtDataHoraInicio */
        public static int txtDataHoraInicio = 0x7f0802a0;
        /** @id/txtDistancia */
        public static int txtDistancia = 0x7f0802a1;
        /** @id/txtEndereco */
        public static int txtEndereco = 0x7f0802a2;
        /** @id/txtEnderecoHeader */
        public static int txtEnderecoHeader = 0x7f0802a3;
        /** @id/txtKmFinal */
        public static int txtKmFinal = 0x7f0802a4;
        /** @id/txtKmRegistrado */
        public static int txtKmRegistrado = 0x7f0802a5;
        /** @id/txtNomeCarga */
        public static int txtNomeCarga = 0x7f0802a6;
        /** @id/txtNomeProduto */
        public static int txtNomeProduto = 0x7f0802a7;
        /** @id/txtNumeroPedido */
        public static int txtNumeroPedido = 0x7f0802a8;
        /** @id/txtPlacaHist */
        public static int txtPlacaHist = 0x7f0802a9;
        /** @id/txtQtdProduto */
        public static int txtQtdProduto = 0x7f0802aa;
        /** @id/txtRelogio */
        public static int txtRelogio = 0x7f0802ab;
        /** @id/txtStatus */
        public static int txtStatus = 0x7f0802ac;
        /** @id/txtStatusCarga */
        public static int txtStatusCarga = 0x7f0802ad;
        /** @id/txtTituloCarga */
        public static int txtTituloCarga = 0x7f0802ae;
        /** @id/txtTituloPedido */
        public static int txtTituloPedido = 0x7f0802af;
    }

    /**
     * Contém referências a todos os layouts de UI definidos em res/layout/.
     */
    public static final class layout {
        private layout() {}

        /** @layout/activity_carregamento */
        public static int activity_carregamento = 0x7f0b001c;
        /** @layout/activity_entrega_detalhe */
        public static int activity_entrega_detalhe = 0x7f0b001d;
        /** @layout/activity_entregas */
        public static int activity_entregas = 0x7f0b001e;
        /** @layout/activity_login */
        public static int activity_login = 0x7f0b001f;
        /** @layout/activity_main */
        public static int activity_main = 0x7f0b0020;
        /** @layout/activity_motorista */
        public static int activity_motorista = 0x7f0b0021;
        /** @layout/activity_pedido_detalhe */
        public static int activity_pedido_detalhe = 0x7f0b0022;
        /** @layout/activity_ponto */
        public static int activity_ponto = 0x7f0b0023;
        /** @layout/activity_splash */
        public static int activity_splash = 0x7f0b0024;
        /** @layout/dialog_assinatura */
        public static int dialog_assinatura = 0x7f0b0157;
        /** @layout/item_carga */
        public static int item_carga = 0x7f0b0287;
        /** @layout/item_historico_km */
        public static int item_historico_km = 0x7f0b0288;
        /** @layout/item_pedido_expandivel */
        public static int item_pedido_expandivel = 0x7f0b0289;
        /** @layout/item_produto_carregamento */
        public static int item_produto_carregamento = 0x7f0b028a;
        /** @layout/item_produto_entrega */
        public static int item_produto_entrega = 0x7f0b028b;
    }

    /**
     * Contém referências a todos os ícones de aplicativo definidos em res/mipmap/.
     */
    public static final class mipmap {
        private mipmap() {}

        /** @mipmap/ic_launcher */
        public static int ic_launcher = 0x7f0d0000;
        /** @mipmap/ic_launcher_round */
        public static int ic_launcher_round = 0x7f0d0001;
    }

    /**
     * Contém referências a todas as strings definidas em res/values/strings.xml.
     */
    public static final class string {
        private string() {}

        /** @string/app_name */
        public static int app_name = 0x7f10001c;
        /** @string/descarregando */
        public static int descarregando = 0x7f100045;
        /** @string/finalizar_carga */
        public static int finalizar_carga = 0x7f10004c;
        /** @string/navegar */
        public static int navegar = 0x7f1000f9;
        /** @string/title_activity_entrega_detalhe */
        public static int title_activity_entrega_detalhe = 0x7f100112;
        /** @string/todo */
        public static int todo = 0x7f100113;
    }

    /**
     * Contém referências a todos os estilos e temas de UI.
     */
    public static final class style {
        private style() {}

        /** @style/Base_Theme_FrotaConnect */
        public static int Base_Theme_FrotaConnect = 0x7f110059;
        /** @style/Theme_FrotaConnect */
        public static int Theme_FrotaConnect = 0x7f110290;
    }

    /**
     * Contém referências a todos os arquivos de recursos XML.
     */
    public static final class xml {
        private xml() {}

        /** @xml/backup_rules */
        public static int backup_rules = 0x7f130000;
        /** @xml/data_extraction_rules */
        public static int data_extraction_rules = 0x7f130001;
        /** @xml/provider_paths */
        public static int provider_paths = 0x7f130006;
    }
}
