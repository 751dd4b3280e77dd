package com.example.localapp;

public final class R {
   private R() {}

   public static final class color {
      public static int ic_launcher_background = 2131034205;
      public static int md_theme_background = 2131034775;
      public static int md_theme_error = 2131034776;
      public static int md_theme_onBackground = 2131034777;
      public static int md_theme_onPrimary = 2131034778;
      public static int md_theme_onPrimaryContainer = 2131034779;
      public static int md_theme_onSecondary = 2131034780;
      public static int md_theme_primary = 2131034781;
      public static int md_theme_primaryContainer = 2131034782;
      public static int md_theme_secondary = 2131034783;
      public static int md_theme_surface = 2131034784;

      private color() {}
   }
   public static final class drawable {
      public static int bg_borde = 2131165306;
      public static int ic_attach_money = 2131165321;
      public static int ic_launcher_background = 2131165325;
      public static int ic_launcher_foreground = 2131165326;
      public static int ic_person = 2131165334;
      public static int ic_smartphone = 2131165336;

      private drawable() {}
   }
   public static final class id {
      public static int barraSuscripcion = 2131230807;
      public static int btnActivar = 2131230819;
      public static int btnAtras = 2131230820;
      public static int btnBorrarFoto = 2131230821;
      public static int btnClose = 2131230822;
      public static int btnDemo = 2131230823;
      public static int btnFiltroEstado = 2131230824;
      public static int btnGuardar = 2131230825;
      public static int btnLiquidar = 2131230826;
      public static int btnSyncAll = 2131230827;
      public static int btnVerHistorial = 2131230828;
      public static int cardFoto = 2131230833;
      public static int cbAvisarCliente = 2131230835;
      public static int cbMismoCliente = 2131230836;
      public static int cbTerminos = 2131230837;
      public static int etAnticipo = 2131230913;
      public static int etBuscar = 2131230914;
      public static int etCosto = 2131230915;
      public static int etFechaEntrega = 2131230916;
      public static int etLicencia = 2131230917;
      public static int etMarcaManual = 2131230918;
      public static int etModeloManual = 2131230919;
      public static int etNombre = 2131230920;
      public static int etObservaciones = 2131230921;
      public static int etPatron = 2131230922;
      public static int etTelefono = 2131230923;
      public static int etTrabajoManual = 2131230924;
      public static int imgFotoEvidencia = 2131230966;
      public static int imgOffline = 2131230967;
      public static int layoutFechaEntrega = 2131230980;
      public static int layoutMarcaManual = 2131230981;
      public static int layoutModeloManual = 2131230982;
      public static int layoutPlaceholder = 2131230983;
      public static int layoutTrabajoManual = 2131230984;
      public static int photo_view = 2131231102;
      public static int progressBar = 2131231107;
      public static int progressBarLogin = 2131231108;
      public static int recyclerTickets = 2131231114;
      public static int spMarca = 2131231161;
      public static int spModelo = 2131231162;
      public static int spTrabajo = 2131231163;
      public static int tvComprarLicencia = 2131231233;
      public static int tvDiasRestantes = 2131231234;
      public static int tvLeerTerminos = 2131231235;
      public static int txtEstado = 2131231236;
      public static int txtFecha = 2131231237;
      public static int txtFolio = 2131231238;
      public static int txtModeloTicket = 2131231239;
      public static int txtNombreTicket = 2131231240;
      public static int txtResta = 2131231241;
      public static int txtSinDatos = 2131231242;
      public static int txtTrabajoTicket = 2131231243;
      public static int viewEstadoColor = 2131231250;

      private id() {}
   }
   public static final class layout {
      public static int activity_historial = 2131427356;
      public static int activity_main = 2131427357;
      public static int dialog_visor_zoom = 2131427374;
      public static int item_ticket = 2131427375;
      public static int loginactivity = 2131427376;

      private layout() {}
   }
   public static final class mipmap {
      public static int ic_launcher = 2131558400;
      public static int ic_launcher_foreground = 2131558401;
      public static int ic_launcher_round = 2131558402;

      private mipmap() {}
   }
   public static final class string {
      public static int app_name = 2131689500;

      private string() {}
   }
   public static final class style {
      public static int Theme_LocalApp = 2131755559;

      private style() {}
   }
   public static final class xml {
      public static int backup_rules = 2131886080;
      public static int data_extraction_rules = 2131886081;
      public static int file_paths = 2131886082;
      public static int provider_paths = 2131886083;

      private xml() {}
   }
}
