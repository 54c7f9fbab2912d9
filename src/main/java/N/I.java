package N;

/**
 * ML's settings form reads and writes these statics directly, so a change applies as soon as Back
 * is pressed on that form.
 */
final class I {
  public static int colorBackground=0x1FFFFA0; // цвет фона
  public static int colorForeground=0x1000000; // цвет букв
  public static int autoScrollDelay=0x1001838; // задержка автолистания, мс
  public static int spacing=0x1000101; // по 4 бита: 0 - отступ сверху, 8 - отступ сбоку, 16 - между строк
  public static int reserved=0;
  public static short firstLetter=0x410; // А
  public static short lastLetter=0x44F; // я
  /**
   * Saving the settings form rebuilds this byte from its two checkboxes, so any other bit is
   * cleared.
   */
  public static byte lightFlags=0x3; // 1 - подсветка при автолистании, 2 - всегда свет
  public static byte hyphenation=0x1; // переносы: 0 - по словам, 1 - по слогам
  public static byte vibration=0x0; // вибрация при автолистании
  /**
   * Font size is bits 0-1 (0..3) and rotation index 0..2 is bits 3-4. Saving rebuilds the byte
   * from the form, so 0x41 comes back as 0x01 if nothing is changed.
   */
  public static byte displayFlags=0x41; // 0x3 - шрифт, 0x4 - жирный, 0x18 - поворот, 0x80 - выравнивание
  /**
   * Only bit 0x4 is changed by the settings form; the other bits are kept.
   */
  public static byte styleFlags=0x41; // 0x4 - плавное автолистание, 0x20 - время без часового пояса
  /**
   * Shown in the settings form as up to three decimal digits.
   */
  public static short brightness=0x164; // яркость
  // строки интерфейса через '|', читаются ML.Text
  public static String texts="Список глав|Читать|Настройки|Помощь|О программе|Выход|Найти|Назад|подготовка...|Книга повреждена\n\n|поиск...|Текст не найден|Информация|Время: |\nПозиция:\n  |%)\nРазмер:\n  |Дальше|Выбор|Шрифт|минимальный|мелкий|средний|крупный|Жирный|Всегда свет|Автолистание|с подсветкой|с вибрацией|плавное|Переносы|по словам|по слогам|Цвет букв/фона|Яркость|Пароль|Ввод|Пароль неверен|b)\nОсталось читать:\n  |Слишком большая глава\n|Выравнивание|Книгу подготовил(а) | Мария Иванова (reader@mail.example)                                                           |.\nСайт программы http://tekst.example|Инструкция:\n8 - вниз на одну строку,\n2 - вверх на одну строку,\n9 или левая функциональная клавиша - вниз на одну страницу,\n3 - вверх на одну страницу,\n1 - начало текста,\n7 - конец текста,\n5 - переключить автолистание,\n4 - замедлить автолистание,\n6 - ускорить автолистание,\n0 - поиск,\n# и 0 - повторить поиск,\n* и 1..9 - поставить закладку,\n# и 1..9 - перейти на закладку,\nвызов - информация,\nправая функциональная клавиша-выход.|";
}
