/*
 * Holds two in-memory string tables, English and Persian, keyed by the same identifiers, and
 * resolves a key for the chosen language through one lookup that falls back step by step. Both
 * maps are read-only and are built once, when the object is first accessed. Callers pass the
 * language flag on every call, so no current language is stored here.
 */
package com.example.ui

object Locales {
    /**
     * English table, which is also the fallback for Persian lookups: any key missing from fa
     * resolves to the text here. Values containing %d or %s are templates that are not filled in
     * here; for example "page_of" takes two integers in order, so 3 and 10 give "Page 3 of 10".
     */
    val en = mapOf(
        "app_title" to "VAZIR DIGITAL",
        "app_subtitle" to "A minimalist space for thoughts and literature",
        "search_hint" to "Search keywords across all books...",
        "empty_title" to "Library is currently empty",
        "empty_desc" to "Touch the floating button to load your PDF books inside our offline storage database.",
        "edit_details" to "Edit manual details",
        "delete_book" to "Delete book",
        "import_pdf" to "Import PDF Book",
        "book_title" to "Book Title",
        "title_placeholder" to "E.g. Philosophy manual",
        "pdf_attachment" to "PDF File attachment",
        "select_pdf" to "Select PDF...",
        "custom_cover" to "Custom Thumbnail Cover (Optional)",
        "cover_desc" to "Leave blank to auto-generate a premium minimal print thumbnail directly from page 1.",
        "pick_cover" to "Pick cover...",
        "cancel" to "Cancel",
        "import" to "Import Book",
        "edit_metadata" to "Edit Book Metadata",
        "modify_pdf" to "Modify PDF File (Optional)",
        "modify_cover" to "Modify Cover Thumbnail (Optional)",
        "replace_file" to "Replace file...",
        "replace_cover" to "Replace cover...",
        "dismiss" to "Dismiss",
        "save" to "Save Details",
        "find_text" to "Find text in manual...",
        "page_of" to "Page %d of %d",
        "results_for" to "Search Results for \"%s\"",
        "matches_found" to "%d matches found",
        "no_matches" to "No matching phrases found.",
        "favorites" to "Favorites",
        "last_read" to "Last read: p. %d",
        "pages" to "%d pages",
        "attached" to "✓ Attached",
        "none_attached" to "None attached",
        "picked" to "✓ Picked",
        "auto_cover" to "Auto cover active",
        "copied" to "✓ Newly attached",
        "keep_file" to "Keep original file",
        "keep_cover" to "Keep current cover"
    )

    /**
     * Persian table, written right-to-left. Its placeholders must match en in count, type and
     * order, because the same arguments are used with either language. The last eight keys, from
     * "optional_source" on, have no entry in en, so with isPersian false they come back as the
     * bare key text.
     */
    val fa = mapOf(
        "app_title" to "وزیر دیجیتال",
        "app_subtitle" to "فضایی خالص برای اندیشه و مطالعه کتاب‌های الکترونیک",
        "search_hint" to "جستجوی واژگان در تمام کتاب‌ها...",
        "empty_title" to "کتابخانه شما خالی است",
        "empty_desc" to "برای اضافه کردن کتاب‌های پی‌دی‌اف (PDF) دکمه شناور پایین را لمس کنید تا در دیتابیس لوکال ذخیره شوند.",
        "edit_details" to "ویرایش مشخصات کتاب",
        "delete_book" to "حذف دائم کتاب",
        "import_pdf" to "افزودن کتاب جدید (پی‌دی‌اف)",
        "book_title" to "نام یا عنوان کتاب",
        "title_placeholder" to "مثال: دیوان حافظ شیرازی",
        "pdf_attachment" to "بارگذاری فایل PDF کتاب",
        "select_pdf" to "انتخاب فایل PDF...",
        "custom_cover" to "بارگذاری کاور سفارشی (اختیاری)",
        "cover_desc" to "برای ساخت خودکار یک کاور مینیمالیستی تک‌رنگ و گرافیکی از صفحه اول کتاب، این بخش را خالی بگذارید.",
        "pick_cover" to "انتخاب تصویر کاور...",
        "cancel" to "انصراف",
        "import" to "وارد کردن کتاب",
        "edit_metadata" to "ویرایش متادیتا و مشخصات کتاب",
        "modify_pdf" to "تغییر فایل PDF مرتبط (اختیاری)",
        "modify_cover" to "تغییر تصویر کاور کتاب (اختیاری)",
        "replace_file" to "جایگزینی فایل PDF...",
        "replace_cover" to "جایگزینی تصویر جدید...",
        "dismiss" to "بستن",
        "save" to "ذخیره اطلاعات",
        "find_text" to "جستجوی واژگان در کتاب...",
        "page_of" to "صفحه %d از %d",
        "results_for" to "نتایج جستجو برای «%s»",
        "matches_found" to "%d مورد منطبق یافت شد",
        "no_matches" to "هیچ موردی پیدا نشد.",
        "favorites" to "نشان شده",
        "last_read" to "آخرین بار: صفحه %d",
        "pages" to "%d صفحه",
        "attached" to "✓ الصاق شد",
        "none_attached" to "فایلی انتخاب نشده",
        "picked" to "✓ انتخاب شده",
        "auto_cover" to "کاور خودکار فعال است",
        "copied" to "✓ فایل جدید پیوست شد",
        "keep_file" to "حفظ فایل قبلی",
        "keep_cover" to "حفظ کاور قبلی",
        "optional_source" to "سند منبع اختیاری (DOCX, TXT, RTF, ODT, HTML, MD)",
        "select_source" to "انتخاب فایل منبع...",
        "source_attached" to "✓ فایل منبع پیوست شد",
        "no_source_attached" to "بدون منبع. استخراج مستقیم از PDF انجام می‌شود.",
        "modify_source" to "تغییر فایل منبع متن کتاب (اختیاری)",
        "replace_source" to "جایگزینی فایل منبع...",
        "keep_source" to "حفظ فایل منبع قبلی",
        "copied_source" to "✓ فایل منبع جدید پیوست شد"
    )

    /**
     * Persian mode tries fa, then en, then returns the key itself; English mode tries en, then the
     * key. Unknown keys therefore never produce null or an exception. For example, get("cancel",
     * true) returns the fa text, and get("keep_source", false) returns "keep_source".
     */
    fun get(key: String, isPersian: Boolean): String {
        return if (isPersian) fa[key] ?: en[key] ?: key else en[key] ?: key
    }
}
