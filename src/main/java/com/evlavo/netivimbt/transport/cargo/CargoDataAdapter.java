package com.evlavo.netivimbt.transport.cargo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evlavo.netivimbt.R;

/**
 * List adapter for cargo rows. GetData and CreateFromString share one format: items written as
 * "name value" and joined by ";".
 */
public class CargoDataAdapter extends ArrayAdapter<Data> {

  /**
   * Инфлейтор для  формирования выводимых полей.
   */
  LayoutInflater _infaltor;

  /**
   * Контекст окружения
   */
  Context _context;

  /**
   * Список данных
   * @param context
   *            - контекст окружения
   * @param textViewResourceId
   *            - ресурс разметки элемента списка
   */
  public CargoDataAdapter(Context context, int textViewResourceId) {
    super(context, textViewResourceId);

    // Создаем инфлейтор из контекста
    _infaltor = LayoutInflater.from(context);
    _context = context;
  }

  /**
   * Joins rows as "name value" separated by ";". For example, rows (A,1) and (B,2) give "A 1;B 2".
   * An empty list gives "".
   */
  public String GetData() {
    int count = getCount();
    StringBuilder sb = new StringBuilder();

    for (int i = 0; i < count; i++) {
      Data item = getItem(i);
      if (sb.length() > 0) {
        sb.append(";");
      }
      sb.append(item.FieldName + " " + item.FieldValue);
    }

    return sb.toString();
  }

  /**
   * Appends to the rows already present rather than replacing them. Every item needs a space,
   * otherwise param[1] throws. Tokens after the second are dropped.
   */
  public void CreateFromString(String data) {
    String[] tmp = data.split(";");
    for (String item : tmp) {
      // Формат элемента совпадает с GetData: "имя значение"
      String[] param = item.split(" ");
      Data newData = new Data();
      newData.FieldName = param[0];
      newData.FieldValue = param[1];

      add(newData);
    }
    notifyDataSetChanged();
  }

  /**
   * Возврат представления описанного в соответствии с шаблоном
   * 
   */
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {

    // приватная переменная храняя представление
    LinearLayout itemLayout;
    ViewData viewData;

    // A recycled row carries its ViewData in the tag, so findViewById runs only when the row is
    // first inflated.
    itemLayout = (LinearLayout) convertView;
    Data data = getItem(position);

    // если не работаем с конкретным представлением
    if (itemLayout == null) {
      // подключаем нужное
      itemLayout = (LinearLayout) _infaltor.inflate(R.layout.cargo_summary_item,
          null);

      viewData = new ViewData();

      // Нашли все поля на экране
      viewData.Title = itemLayout.findViewById(R.id.txtFieldName);
      viewData.Value = itemLayout.findViewById(R.id.txtFieldValue);

      itemLayout.setTag(viewData);
    } else {
      viewData = (ViewData) itemLayout.getTag();
    }

    if (data != null) {
      viewData.Title.setText(data.FieldName);
      viewData.Value.setText(data.FieldValue);
    }

    return itemLayout;
  }

  private class ViewData {
    TextView Title;
    TextView Value;
  }

}
