/*
 * Maps a gender code to a label: 1 gives "母", 0 gives "公", and any other value gives an empty
 * string.
 */
package com.quaronor.rancher.utils

class GenderUtil {
    companion object {
        fun getGenderLabel(gender: Int): String {
            if (gender == 1) {
                return "母"
            } else if (gender == 0){
                return "公"
            }else{
                return ""
            }
        }
    }


}
