/*
 * Plain holder pairing an operation code with a list of integers.
 */
package com.galsaza.meetsleep;

import java.util.List;

public class EDFBean {
  int op_code;
  List<Integer> data;
}
