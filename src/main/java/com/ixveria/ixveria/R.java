package com.ixveria.ixveria;

public final class R {
  private R() {}

  public static final class color {
    public static int app_color=0x7f06001d;

    public static int black=0x7f060022;

    public static int purple_200=0x7f06005f;

    public static int purple_500=0x7f060060;

    public static int purple_700=0x7f060061;

    public static int teal_200=0x7f06006e;

    public static int teal_700=0x7f06006f;

    public static int white=0x7f060074;

    private color() {}
  }

  public static final class drawable {
    public static int background=0x7f080050;

    public static int brightness_ic=0x7f080051;

    public static int dislike=0x7f08006d;

    public static int face_ic=0x7f0800bf;

    public static int ic_launcher_background=0x7f0800c8;

    public static int ic_launcher_foreground=0x7f0800c9;

    public static int img=0x7f0800ca;

    public static int img_1=0x7f0800cb;

    public static int img_3=0x7f0800cc;

    public static int left_ic=0x7f0800cd;

    public static int like=0x7f0800ce;

    public static int logo=0x7f0800cf;

    public static int no_internet=0x7f0800d0;

    public static int ixveria_logo=0x7f0800de;

    public static int ixveria_logo_all=0x7f0800df;

    public static int ixveria_logo_ic=0x7f0800e0;

    public static int outline_password_2_24=0x7f0800e1;

    public static int outline_password_2_off_24=0x7f0800e2;

    public static int test=0x7f0800e3;

    public static int volume_ic=0x7f0800e7;

    private drawable() {}
  }

  public static final class font {
    public static int poppins_bold=0x7f090000;

    public static int poppins_extra_bold=0x7f090001;

    public static int poppins_medium=0x7f090002;

    public static int poppins_regular=0x7f090003;

    public static int poppins_semi_bold=0x7f090004;

    private font() {}
  }

  public static final class mipmap {
    public static int ic_launcher=0x7f0e0000;

    public static int ic_launcher_round=0x7f0e0001;

    private mipmap() {}
  }

  public static final class string {
    public static int ads_downloading_wait=0x7f11001b;

    public static int ads_ready=0x7f11001c;

    public static int ads_run_when_moving=0x7f11001d;

    public static int app_name=0x7f110021;

    public static int back=0x7f110022;

    public static int calculating_size=0x7f110023;

    public static int cancel=0x7f11002b;

    public static int capture=0x7f11002c;

    public static int caputure_video=0x7f11002d;

    public static int choose_image=0x7f11002e;

    public static int com_google_firebase_crashlytics_mapping_file_id=0x7f110031;

    public static int create_account=0x7f110044;

    public static int current_city=0x7f110045;

    public static int dont_have_account=0x7f110048;

    public static int download_ads_by_location=0x7f110049;

    public static int download_again=0x7f11004a;

    public static int download_failed=0x7f11004b;

    public static int downloaded_label=0x7f11004c;

    public static int downloaded_over_total=0x7f11004d;

    public static int downloading_advertising=0x7f11004e;

    public static int downloading_amount=0x7f11004f;

    public static int downloading_update_progress=0x7f110050;

    public static int driver_enroll_subtitle=0x7f110051;

    public static int driver_enroll_title=0x7f110052;

    public static int email=0x7f110054;

    public static int enroll_err_crop_failed=0x7f110055;

    public static int enroll_err_error_prefix=0x7f110056;

    public static int enroll_err_face_too_small=0x7f110057;

    public static int enroll_err_front_pose=0x7f110058;

    public static int enroll_err_generic=0x7f110059;

    public static int enroll_err_left_pose=0x7f11005a;

    public static int enroll_err_license_not_clear=0x7f11005b;

    public static int enroll_err_license_straight=0x7f11005c;

    public static int enroll_err_missing_upload_data=0x7f11005d;

    public static int enroll_err_no_face=0x7f11005e;

    public static int enroll_err_right_pose=0x7f11005f;

    public static int enroll_faces_done_next_license=0x7f110060;

    public static int enroll_msg_capture_press=0x7f110061;

    public static int enroll_msg_face_front=0x7f110062;

    public static int enroll_msg_license_captured=0x7f110063;

    public static int enroll_retake_msg=0x7f110064;

    public static int enroll_server_rejected=0x7f110065;

    public static int enroll_step1_done_next_right=0x7f110066;

    public static int enroll_step2_done_next_left=0x7f110067;

    public static int enroll_upload_failed=0x7f110068;

    public static int enroll_upload_success=0x7f110069;

    public static int enroll_uploading=0x7f11006a;

    public static int enrolled_done=0x7f11006b;

    public static int enter_code=0x7f11006c;

    public static int enter_email=0x7f11006d;

    public static int eta_minutes_seconds=0x7f11006e;

    public static int eta_unknown=0x7f11006f;

    public static int exit=0x7f110070;

    public static int exit_app=0x7f110071;

    public static int face_policy=0x7f1100a6;

    public static int face_policy2=0x7f1100a7;

    public static int failed_load_image=0x7f1100a8;

    public static int forget_password=0x7f1100a9;

    public static int gcm_defaultSenderId=0x7f1100aa;

    public static int go_to_login=0x7f1100ab;

    public static int google_api_key=0x7f1100ac;

    public static int google_app_id=0x7f1100ad;

    public static int google_crash_reporting_api_key=0x7f1100ae;

    public static int google_storage_bucket=0x7f1100af;

    public static int install_now=0x7f1100b2;

    public static int login=0x7f1100b3;

    public static int next=0x7f1100ee;

    public static int no_ads_message=0x7f1100ef;

    public static int no_internet_message=0x7f1100f0;

    public static int no_internet_title=0x7f1100f1;

    public static int no_location_available_title=0x7f1100f2;

    public static int not_captured_yet=0x7f1100f3;

    public static int ok=0x7f1100f5;

    public static int passenger_verification_failed=0x7f1100f6;

    public static int password=0x7f1100f7;

    public static int password_isEmpty=0x7f1100f8;

    public static int pending_driver_images=0x7f1100f9;

    public static int pick_license_from_gallery=0x7f1100fa;

    public static int pose_card_license=0x7f1100fb;

    public static int pose_front=0x7f1100fc;

    public static int pose_left=0x7f1100fd;

    public static int pose_right=0x7f1100fe;

    public static int press_to_retake=0x7f1100ff;

    public static int progress_percent=0x7f110100;

    public static int project_id=0x7f110101;

    public static int qr_code_content_desc=0x7f110102;

    public static int record_countdown=0x7f110105;

    public static int record_failed=0x7f110106;

    public static int record_idle=0x7f110107;

    public static int record_processing=0x7f110108;

    public static int record_recording=0x7f110109;

    public static int record_success=0x7f11010a;

    public static int remaining_eta=0x7f11010b;

    public static int remaining_label=0x7f11010c;

    public static int retry=0x7f11010d;

    public static int sign_in=0x7f110110;

    public static int sign_in_failed=0x7f110111;

    public static int sign_in_success=0x7f110112;

    public static int sign_up=0x7f110113;

    public static int signup_hint=0x7f110114;

    public static int size_label=0x7f110115;

    public static int steps=0x7f11011b;

    public static int tablet_only_toast=0x7f11011e;

    public static int total_label=0x7f110122;

    public static int update_available_title=0x7f110123;

    public static int update_downloaded_title=0x7f110124;

    public static int update_now=0x7f110125;

    public static int upload_failed=0x7f110126;

    public static int version_label=0x7f110127;

    public static int wrong_code=0x7f110128;

    private string() {}
  }

  public static final class style {
    public static int Theme_Ixveria=0x7f12012e;

    private style() {}
  }

  public static final class xml {
    public static int backup_rules=0x7f140000;

    public static int data_extraction_rules=0x7f140001;

    public static int file_paths=0x7f140002;

    private xml() {}
  }
}
