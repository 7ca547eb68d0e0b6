package com.ixrovik.m500;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher = 2130771968;
        public static int ic_notification = 2130771969;
        private drawable() {}
    }

    public static final class id {
        public static int backButton = 2130837507;
        public static int libTitle = 2130837529;
        public static int libraryButton = 2130837530;
        public static int exportButton = 2130837520;
        public static int screenButton = 2130837559;
        public static int autoButton = 2130837505;
        public static int normButton = 2130837550;
        public static int clearButton = 2130837516;

        public static int srcButton = 2130837573;
        public static int micButton = 2130837548;

        public static int streamRow = 2130837577;
        public static int streamUsButton = 2130837578;
        public static int streamBothButton = 2130837575;
        public static int streamMicButton = 2130837576;

        public static int statusText = 2130837574;
        public static int overview = 2130837551;
        public static int empty = 2130837518;

        public static int usMeter = 2130837583;
        public static int meterUsLabel = 2130837547;
        public static int micMeter = 2130837549;
        public static int meterMicLabel = 2130837546;

        public static int zoomButton = 2130837585;
        public static int metaMic = 2130837536;
        public static int metaRate = 2130837541;

        public static int badgeStrip = 2130837513;
        public static int badgeClip = 2130837508;
        public static int clipLed = 2130837517;
        public static int badgeMic = 2130837510;
        public static int badgeGps = 2130837509;
        public static int badgeSig = 2130837512;
        public static int badgeRate = 2130837511;

        public static int bandBar = 2130837514;
        public static int bandChip = 2130837515;

        public static int recNote = 2130837556;
        public static int recSub = 2130837557;

        public static int list = 2130837531;
        public static int recName = 2130837555;

        public static int recordButton = 2130837558;
        public static int gainLabel = 2130837522;
        public static int gainSeek = 2130837523;
        public static int speedLabel = 2130837571;
        public static int speedSeek = 2130837572;
        public static int speedHint = 2130837570;
        public static int hetButton = 2130837525;
        public static int hetRow = 2130837527;
        public static int hetReadout = 2130837526;

        public static int ledButton = 2130837528;
        public static int tagChip = 2130837580;

        public static int selectionStrip = 2130837566;
        public static int selDurationLabel = 2130837563;
        public static int selSaveButton = 2130837564;
        public static int selTagButton = 2130837565;
        public static int selCancelButton = 2130837562;

        public static int waveform = 2130837584;
        public static int spectrogram = 2130837569;
        public static int transportPrimary = 2130837581;
        public static int skipBack = 2130837567;
        public static int playPause = 2130837552;
        public static int skipFwd = 2130837568;
        public static int transportSecondary = 2130837582;

        public static int playerName = 2130837554;
        public static int playerDuration = 2130837553;
        public static int metaVerify = 2130837545;
        public static int metaPanel = 2130837540;
        public static int metaHash = 2130837535;
        public static int metaDuration = 2130837532;
        public static int metaGps = 2130837534;
        public static int metaNoProv = 2130837537;
        public static int metaShareRedacted = 2130837542;
        public static int metaStart = 2130837543;
        public static int metaExportProof = 2130837533;
        public static int metaNote = 2130837538;
        public static int metaNoteEdit = 2130837539;
        public static int metaToggle = 2130837544;

        public static int aButton = 2130837504;
        public static int bButton = 2130837506;
        public static int emptyText = 2130837519;
        public static int footer = 2130837521;
        public static int grantButton = 2130837524;
        public static int searchClear = 2130837560;
        public static int searchInput = 2130837561;
        public static int syncButton = 2130837579;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2130903041;
        public static int activity_player = 2130903042;
        public static int activity_library = 2130903040;
        public static int item_recording = 2130903043;
        private layout() {}
    }

    public static final class string {
        public static int app_name = 2130968579;
        public static int grant_access = 2130968610;
        public static int no_maps = 2130968646;
        public static int opening = 2130968662;
        public static int op_failed = 2130968660;
        public static int op_needs_consent = 2130968661;
        public static int record = 2130968674;
        public static int stop = 2130968696;
        public static int screen_toggle = 2130968682;
        public static int loop_a = 2130968620;
        public static int loop_b = 2130968621;
        public static int loop_clear = 2130968622;
        public static int auto_contrast = 2130968580;
        public static int normalize = 2130968648;
        public static int heterodyne = 2130968611;
        public static int src_toggle_us = 2130968695;
        public static int src_toggle_mic = 2130968694;
        public static int mic_rationale = 2130968642;
        public static int mic_denied = 2130968641;
        public static int menu_play = 2130968625;
        public static int menu_delete = 2130968623;
        public static int lib_no_files = 2130968613;
        public static int lib_no_permission = 2130968615;
        public static int lib_read_failed = 2130968616;
        public static int rename_title = 2130968681;
        public static int rename_pair_explain = 2130968680;
        public static int rename_empty = 2130968679;
        public static int rename_collision = 2130968678;
        public static int stream_us = 2130968699;
        public static int stream_mic = 2130968698;
        public static int stream_both = 2130968697;
        public static int note_edit = 2130968651;
        public static int note_delete = 2130968649;
        public static int led_test = 2130968612;
        public static int sync_button = 2130968700;
        public static int sync_confirm_title = 2130968705;
        public static int sync_confirm_msg = 2130968704;
        public static int sync_partial = 2130968714;
        public static int sync_capped_msg = 2130968701;
        public static int badge_clip = 2130968581;
        public static int tag_saving = 2130968723;
        public static int spectra_scanning = 2130968693;
        public static int clip_rendering = 2130968601;
        public static int note_saved = 2130968657;

        public static int action_cancel = 2130968576;
        public static int action_delete = 2130968577;
        public static int action_ok = 2130968578;
        public static int badge_gps_withheld = 2130968582;
        public static int badge_mic = 2130968583;
        public static int clip_comment_failed = 2130968584;
        public static int clip_comment_hint = 2130968585;
        public static int clip_comment_saving = 2130968586;
        public static int clip_container_flac = 2130968587;
        public static int clip_container_wav = 2130968588;
        public static int clip_done = 2130968589;
        public static int clip_export = 2130968590;
        public static int clip_failed = 2130968591;
        public static int clip_format_heard = 2130968592;
        public static int clip_format_raw = 2130968593;
        public static int clip_format_title = 2130968594;
        public static int clip_mic_fallback = 2130968595;
        public static int clip_outside_us = 2130968596;
        public static int clip_prov_failed = 2130968597;
        public static int clip_prov_saving = 2130968598;
        public static int clip_rate_band = 2130968599;
        public static int clip_rate_full = 2130968600;
        public static int clip_save = 2130968602;
        public static int clip_save_action = 2130968603;
        public static int clip_saved_msg = 2130968604;
        public static int clip_saved_title = 2130968605;
        public static int clip_select_hint = 2130968606;
        public static int delete_message = 2130968607;
        public static int delete_message_pair = 2130968608;
        public static int delete_title = 2130968609;
        public static int lib_no_matches = 2130968614;
        public static int library = 2130968617;
        public static int library_title = 2130968618;
        public static int location_withheld = 2130968619;
        public static int menu_edit_note = 2130968624;
        public static int menu_rename = 2130968626;
        public static int menu_share = 2130968627;
        public static int menu_share_dialog = 2130968628;
        public static int menu_share_redacted = 2130968629;
        public static int menu_verify = 2130968630;
        public static int meta_export_proof = 2130968631;
        public static int meta_gps = 2130968632;
        public static int meta_hide = 2130968633;
        public static int meta_mic = 2130968634;
        public static int meta_note_edit = 2130968635;
        public static int meta_share_redacted = 2130968636;
        public static int meta_show = 2130968637;
        public static int meta_verify = 2130968638;
        public static int meter_mic = 2130968639;
        public static int meter_us = 2130968640;
        public static int mic_status_recording = 2130968643;
        public static int mic_status_unavailable = 2130968644;
        public static int mic_toggle = 2130968645;
        public static int no_provenance = 2130968647;
        public static int note_deleted = 2130968650;
        public static int note_hint = 2130968652;
        public static int note_label = 2130968653;
        public static int note_none = 2130968654;
        public static int note_save = 2130968655;
        public static int note_save_failed = 2130968656;
        public static int note_saving = 2130968658;
        public static int nothing_to_redact = 2130968659;
        public static int pause = 2130968663;
        public static int play = 2130968664;
        public static int player_back = 2130968665;
        public static int player_flac_clip = 2130968666;
        public static int player_gone = 2130968667;
        public static int player_open_failed = 2130968668;
        public static int player_stereo_clip = 2130968669;
        public static int proof_exported = 2130968670;
        public static int proof_failed = 2130968671;
        public static int realtime_hint_direct = 2130968672;
        public static int realtime_tag = 2130968673;
        public static int redact_failed = 2130968675;
        public static int redact_running = 2130968676;
        public static int redact_v02 = 2130968677;
        public static int search_hint = 2130968683;
        public static int sha_copied = 2130968684;
        public static int share_dialog_title = 2130968685;
        public static int share_redacted_check = 2130968686;
        public static int share_stream_both = 2130968687;
        public static int share_stream_mic = 2130968688;
        public static int share_stream_us = 2130968689;
        public static int share_via = 2130968690;
        public static int skip_back = 2130968691;
        public static int skip_fwd = 2130968692;
        public static int sync_clear = 2130968702;
        public static int sync_cleared = 2130968703;
        public static int sync_drive_line = 2130968706;
        public static int sync_drive_local = 2130968707;
        public static int sync_drive_unreachable = 2130968708;
        public static int sync_mark_all = 2130968709;
        public static int sync_mark_all_empty = 2130968710;
        public static int sync_mark_note = 2130968711;
        public static int sync_marked_all = 2130968712;
        public static int sync_nothing_new = 2130968713;
        public static int tag_button = 2130968715;
        public static int tag_delete_confirm = 2130968716;
        public static int tag_deleted = 2130968717;
        public static int tag_failed = 2130968718;
        public static int tag_hint = 2130968719;
        public static int tag_list_title = 2130968720;
        public static int tag_range_line = 2130968721;
        public static int tag_saved = 2130968722;
        public static int verify_bad = 2130968724;
        public static int verify_ok = 2130968725;
        public static int verify_result = 2130968726;
        public static int verify_running = 2130968727;
        public static int zoom_exit = 2130968728;
        public static int zoom_toggle = 2130968729;
        private string() {}
    }

    public static final class xml {
        public static int network_security_config = 2131034113;
        public static int device_filter = 2131034112;
        private xml() {}
    }
}
