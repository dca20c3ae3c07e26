package com.evlavo.netivimbt.transport.cargo;

/**
 * Neither field may contain a space or ";", since the adapter uses both as separators.
 */
public class Data {
  /** Наименование поля */
  String FieldName;

  /** Значение поля */
  String FieldValue;
}
