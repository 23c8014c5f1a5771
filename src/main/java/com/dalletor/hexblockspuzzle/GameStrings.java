/*
 * Copies the game's localized UI strings out of Android resources into static fields, so the rest
 * of the code can read them without a Context. init must run before any field is read, because
 * every field is null until then. Each value is resolved once from the given activity's resources
 * in their current configuration and then stays fixed. Calling init again re-reads every value,
 * which picks up a changed locale.
 */
package com.dalletor.hexblockspuzzle;

import android.app.Activity;

public class GameStrings {

    /**
     * Every field follows one naming rule: s_name holds resource R.string.g_name, for example
     * s_solved from g_solved. A new string therefore needs a resource entry, a field here and a
     * line in init.
     */
    public static String s_force_numbers_default, s_solved, s_select_difficulty;
    public static String s_easy, s_medium, s_hard, s_back, s_continue, s_select_level;
    public static String s_level_anim, s_level, s_level_post_anim, s_level_post, s_hex_shop;
    public static String s_20hints, s_1hint, s_free, s_220hints, s_ad_title, s_ad_short_title, s_no_ads;
    public static String s_language, s_settings, s_credits, s_developed_by, s_doing_well, s_advance_medium;
    public static String s_hard_unlocked, s_are_you_sure_quit, s_tutor_fill_field, s_tutor_use_hints;
    public static String s_solve_easy, s_solve_medium, s_processing, s_connecting, s_please_wait, s_loading;
    public static String s_you_earned_pre, s_you_earned_post_singular, s_you_earned_post, s_sorry;
    public static String s_no_item, s_please_wait_short, s_anchor_pieces, s_anchor_on_desc, s_anchor_off_desc;
    public static String s_restart_question, s_auto_rotate_on_hint, s_auto_rotate_off_hint, s_walkthrough;

    /**
     * The privacy strings follow the same s_ to g_ naming rule and are loaded last in init.
     */
    public static String s_privacy_settings, s_privacy_policy;

    /**
     * Assigns every field declared above, one getString call each, so after it returns none of
     * them is null. The activity is used only for this lookup and is not kept.
     */
    public static void init(Activity act) {
        s_force_numbers_default = act.getString(R.string.g_force_numbers_default);
        s_solved = act.getString(R.string.g_solved);
        s_select_difficulty = act.getString(R.string.g_select_difficulty);
        s_easy = act.getString(R.string.g_easy);
        s_medium = act.getString(R.string.g_medium);
        s_hard = act.getString(R.string.g_hard);
        s_back = act.getString(R.string.g_back);
        s_continue = act.getString(R.string.g_continue);
        s_select_level = act.getString(R.string.g_select_level);
        s_level_anim = act.getString(R.string.g_level_anim);
        s_level = act.getString(R.string.g_level);
        s_level_post_anim = act.getString(R.string.g_level_post_anim);
        s_level_post = act.getString(R.string.g_level_post);
        s_hex_shop = act.getString(R.string.g_hex_shop);
        s_20hints = act.getString(R.string.g_20hints);
        s_1hint = act.getString(R.string.g_1hint);
        s_free = act.getString(R.string.g_free);
        s_220hints = act.getString(R.string.g_220hints);
        s_ad_title = act.getString(R.string.g_ad_title);
        s_ad_short_title = act.getString(R.string.g_ad_short_title);
        s_no_ads = act.getString(R.string.g_no_ads);
        s_language = act.getString(R.string.g_language);
        s_settings = act.getString(R.string.g_settings);
        s_credits = act.getString(R.string.g_credits);
        s_developed_by = act.getString(R.string.g_developed_by);
        s_doing_well = act.getString(R.string.g_doing_well);
        s_advance_medium = act.getString(R.string.g_advance_medium);
        s_hard_unlocked = act.getString(R.string.g_hard_unlocked);
        s_are_you_sure_quit = act.getString(R.string.g_are_you_sure_quit);
        s_tutor_fill_field = act.getString(R.string.g_tutor_fill_field );
        s_tutor_use_hints = act.getString(R.string.g_tutor_use_hints);
        s_solve_easy = act.getString(R.string.g_solve_easy);
        s_solve_medium = act.getString(R.string.g_solve_medium);
        s_processing = act.getString(R.string.g_processing);
        s_connecting = act.getString(R.string.g_connecting);
        s_please_wait = act.getString(R.string.g_please_wait);
        s_loading = act.getString(R.string.g_loading);
        s_you_earned_pre = act.getString(R.string.g_you_earned_pre);
        s_you_earned_post_singular = act.getString(R.string.g_you_earned_post_singular);
        s_you_earned_post = act.getString(R.string.g_you_earned_post);
        s_sorry = act.getString(R.string.g_sorry);
        s_no_item = act.getString(R.string.g_no_item);
        s_please_wait_short = act.getString(R.string.g_please_wait_short);
        s_anchor_pieces = act.getString(R.string.g_anchor_pieces);
        s_anchor_on_desc = act.getString(R.string.g_anchor_on_desc);
        s_anchor_off_desc = act.getString(R.string.g_anchor_off_desc);
        s_restart_question = act.getString(R.string.g_restart_question);
        s_auto_rotate_on_hint = act.getString(R.string.g_auto_rotate_on_hint);
        s_auto_rotate_off_hint = act.getString(R.string.g_auto_rotate_off_hint);
        s_walkthrough = act.getString(R.string.g_walkthrough);
        s_privacy_settings = act.getString(R.string.g_privacy_settings);
        s_privacy_policy = act.getString(R.string.g_privacy_policy);
    }

}
