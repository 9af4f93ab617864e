/*
 * Builds colored or resized SpannableStrings and reads nested field values by reflection.
 * buildStyledString fills each %s in a template with a Style's content, stores where that content
 * lands in Style.start, then colors those ranges in a second pass. highlightParam swaps a <% %>
 * marker for a value and colors it through setTextColor. findFieldValue walks a dotted path such
 * as order.user.account, recursing into each matching field, and returns an empty string when the
 * path ends on a type it does not read.
 */
package com.quaronor.rancher.utils

import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import com.quaronor.rancher.bean.Style
import com.quaronor.rancher.bean.UseCoupouStrVo

class SpanUtils {

    companion object {

        /**
         * 创建 优惠券说明文字
         */
        fun buildStyledString(labelData: UseCoupouStrVo?): SpannableString? {
            // A null label, a null key or a key without %s gives null rather than plain text.
            if (labelData == null || labelData.key == null || !labelData.key!!.contains("%s")) {
                return null
            }
            val label = labelData.key
            // Splitting keeps the text before, between and after the placeholders, so "Pay %s get
            // %s" gives "Pay ", " get " and "". Style i is paired with piece i, the text in front
            // of it.
            val labels = label!!.split("%s")
            var content = ""
            if (labelData.style != null && labelData.style!!.size > 0) {
                for ((i, item) in labelData.style!!.withIndex()) {
                    // start is measured after the preceding piece is added, so with piece "Pay "
                    // and content "5" start is 4 and content becomes "Pay 5".
                    item.start = (content + labels[i]).length
                    content = content + (labels[i] + item.content)
                }
            }
            // The last piece, the text after the final placeholder, is always appended, even when
            // there are no styles.
            content += labels[labels.size - 1]
            val style = SpannableString(content)

            // Spans can only be set once the full text exists, so this pass reuses the offsets
            // stored above; orEmpty turns a null style list into no spans. Color.parseColor throws
            // IllegalArgumentException for a color string it cannot parse.
            for (item: Style in labelData.style.orEmpty()) {
                val start: Int = item.start!!
                val end: Int = item.start!! + item.content.length
                val colorSpan = ForegroundColorSpan(Color.parseColor(item.color))
                style.setSpan(colorSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            return style
        }

        /**
         * 高亮部分文字
         */
        fun highlightParam(
            str: String,
            param: String,
            color: String,
            flag: Int
        ): SpannableString {
            // str must contain <% and, after it, %>; the +2 keeps the two closing characters, so
            // in "Save <%n%> yuan" the marker is "<%n%>".
            val tempStr = str.substring(str.indexOf("<%"), str.indexOf("%>") + 2)
            var str = str
            str = str.replace(tempStr, param)
            // The colored range is the first occurrence of param in the new string; with param
            // "30" the text becomes "Save 30 yuan", start is 5 and end is 7.
            val start = str.indexOf(param)
            val end = start + param.length
            if (flag != 0) setTextColor(
                str,
                start,
                end,
                color
            ).setSpan(flag, start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            // colorValue must be a form that Color.parseColor accepts, such as #FFFFFF.
            return setTextColor(
                str,
                start,
                end,
                color
            )
        }

        /**
         * 设置字体大小
         *
         * @param str          全部相加的文字
         * @param size         字体的大小  1为原字体，1.2f等为倍数哦
         * @param start        开始字段的位置
         * @param end          结束字段的位置
         */
        fun setRelativeSize(
            str: String,
            size: Float,
            start: Int,
            end: Int
        ): SpannableString {
            val temp = SpannableString(str)
            // INCLUSIVE_EXCLUSIVE means text inserted later at start takes the size and text
            // inserted at end does not; start and end must lie within str.
            temp.setSpan(
                RelativeSizeSpan(size),
                start,
                end,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE
            )
            return temp
        }

        /**
         * 设置字体颜色#FFFFFF
         *
         * @param str        部分上色完成的字段总合
         * @param start      开始字段的位置
         * @param end        结束字段的位置
         * @param colorValue 颜色的值  如：#FFFFFF
         */
        fun setTextColor(
            str: String,
            start: Int,
            end: Int,
            colorValue: String
        ): SpannableString {
            val temp = SpannableString(str)
            temp.setSpan(
                ForegroundColorSpan(Color.parseColor(colorValue)),
                start,
                end,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE
            )
            return temp
        }


        /**
         * 获取对象指定字段值
         * @param obj 对象
         * @param fieldName 字段名称，对象可能存在的链式调用，如:order.user.account
         * @return String
         */
        fun getFieldValue(obj: Any?, fieldName: String): String? {
            return findFieldValue(obj, fieldName)
        }

        /**
         * 获取对象指定字段值
         * @param obj 对象
         * @param fieldName 字段名称，对象可能存在的链式调用，如:order.user.account
         * @return String
         */
        @Throws(IllegalAccessException::class)
        fun findFieldValue(obj: Any?, fieldName: String): String? {
            // A null object, or a boxed number, Boolean or String reached along the path, gives an
            // empty string and ends the recursion.
            if (obj == null) {
                return ""
            }
            if (isPlainType(obj)) {
                return ""
            }
            var fieldValue: String? = ""
            // declaredFields lists only fields declared by the object's own class, not inherited
            // ones, and the JVM does not guarantee their order.
            for (field in obj.javaClass.declaredFields) {
                // genericType.toString() yields text such as "class java.lang.String" or "int",
                // which the comparisons below test.
                val tempFieldType = field.genericType.toString()
                val tempFieldName = field.name
                if (fieldName == tempFieldName && "class java.lang.String" == tempFieldType) {
                    //获取String类型属性值
                    field.isAccessible = true
                    return field[obj] as String
                } else if (fieldName == tempFieldName && "int" == tempFieldType) {
                    //获取int类型属性值
                    field.isAccessible = true
                    return (field[obj] as Int).toString()
                } else if (fieldName == tempFieldName) {
                    //获取byte、short、long、double、float、boolean、Map、List实体类等
                    if (tempFieldType == "class java.lang.Byte" || tempFieldType == "class java.lang.Short" || tempFieldType == "class java.lang.Long" || tempFieldType == "class java.lang.Double" || tempFieldType == "class java.lang.Float" || tempFieldType == "class java.lang.Boolean" || tempFieldType.contains(
                            "java.util"
                        ) || tempFieldType.contains("java.util.Map")
                    ) {
                        // An exact name match on a boxed number, a Boolean or any java.util type
                        // returns an empty string.
                        return ""
                    } else {
                        val tempFieldCls = field.type
                        // Arrays also give an empty string. Any other exact match falls through to
                        // the recursive step with an empty path, and since no field name is
                        // contained in an empty path, that also returns an empty string.
                        if (tempFieldCls.isArray || tempFieldType.contains("java.util.ArrayList")) {
                            return ""
                        }
                    }
                }
                //链式调用，递归获取属性
                if (fieldName.contains(tempFieldName)) {
                    // Matching here is by substring, so any field whose name appears anywhere in
                    // the path is followed, not only the first path segment.
                    field.isAccessible = true
                    // Example: the path "order.user.account" on field "order" leaves
                    // ".user.account", and dropping the leading dot gives "user.account" for the
                    // next level.
                    var param: String =
                        fieldName.replace(tempFieldName, "") //移除已经递归过的部分参数，重组参数
                    // If no dot remains, this field was the last step, and the recursion gets an
                    // empty path.
                    param = if (param.contains(".")) {
                        param.replaceFirst(
                            ".",
                            ""
                        ) //移除开头的点号，以便进行下一步递归
                    } else {
                        ""
                    }
                    // Each recursive result overwrites fieldValue, so when several fields match,
                    // the one visited last decides the result; IllegalAccessException from field
                    // access propagates to the caller.
                    fieldValue = findFieldValue(
                        field[obj],
                        param
                    ) //进行递归，当param为""时，同时tempFieldName也表示最终的属性，属性值通过递归获得
                }
            }
            // Stays an empty string when no field matched.
            return fieldValue
        }

        /**
         * 判断参数是否是普通类型
         * @param obj 对象
         * @return true为普通属性类型
         */
        private fun isPlainType(obj: Any): Boolean {
            val type = obj.javaClass.toString()
            // Compares the class's toString form, so a boxed Integer shows up as "class
            // java.lang.Integer"; such values have no fields worth walking.
            return type == "byte" || type == "short" || type == "int" || type == "long" || type == "double" || type == "float" || type == "boolean" || type == "class java.lang.Byte" || type == "class java.lang.Short" || type == "class java.lang.Integer" || type == "class java.lang.Long" || type == "class java.lang.Double" || type == "class java.lang.Float" || type == "class java.lang.Boolean" || type == "class java.lang.String"
        }
    }
}
