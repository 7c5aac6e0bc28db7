/*
 * Holds one token-history row, filled by Gson from the reply's transactions array by field name.
 */
package co.belretor.m2m.activity.transaction_history;

class Transaction {

    String token_table;
    String token_value;
    String id;
    String token_id;
    String customer_id;
    String token_type;
    String date_time;
    String device_id;
    String status;
}
