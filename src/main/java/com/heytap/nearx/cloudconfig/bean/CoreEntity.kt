package com.heytap.nearx.cloudconfig.bean

/** One row of a database config: columns data1..data20 (a missing value reads as ""). */
class CoreEntity(
    val id: Long = 0,
    data1: String? = null, data2: String? = null, data3: String? = null, data4: String? = null,
    data5: String? = null, data6: String? = null, data7: String? = null, data8: String? = null,
    data9: String? = null, data10: String? = null, data11: String? = null, data12: String? = null,
    data13: String? = null, data14: String? = null, data15: String? = null, data16: String? = null,
    data17: String? = null, data18: String? = null, data19: String? = null, data20: String? = null
) {
    /**
     * Null constructor values become "". The columns are therefore never null, and a missing value
     * cannot be told apart from an empty one.
     */
    val data1: String = data1 ?: ""
    val data2: String = data2 ?: ""
    val data3: String = data3 ?: ""
    val data4: String = data4 ?: ""
    val data5: String = data5 ?: ""
    val data6: String = data6 ?: ""
    val data7: String = data7 ?: ""
    val data8: String = data8 ?: ""
    val data9: String = data9 ?: ""
    val data10: String = data10 ?: ""
    val data11: String = data11 ?: ""
    val data12: String = data12 ?: ""
    val data13: String = data13 ?: ""
    val data14: String = data14 ?: ""
    val data15: String = data15 ?: ""
    val data16: String = data16 ?: ""
    val data17: String = data17 ?: ""
    val data18: String = data18 ?: ""
    val data19: String = data19 ?: ""
    val data20: String = data20 ?: ""

    /**
     * Shows only the first four columns.
     */
    override fun toString(): String = "CoreEntity($data1, $data2, $data3, $data4, ...)"
}
