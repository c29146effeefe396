/*
 * Supplies two Comparator implementations for PublicMailEntity lists: one orders by send time
 * parsed from its text form, the other puts read entries ahead of unread ones.
 */
package com.alritra.shiguangyouju.util;

import com.alritra.shiguangyouju.m.PublicMailEntity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;

public class ComparatorUtil {

    /**
     时间比较器
     */
    public static class pb_mail_entity_TimeComparator implements Comparator<PublicMailEntity> {
        /**
         * SimpleDateFormat keeps mutable state, so one comparator instance should not be used by
         * several threads sorting at once.
         */
        SimpleDateFormat sdf_org=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        @Override
        public int compare(PublicMailEntity o1, PublicMailEntity o2) {

            Date date1=null;
            Date date2=null;
            // Value returned when either send time fails to parse.
            int  result=-1;
            try {
                date1=sdf_org.parse(o1.getSendtime());
                date2=sdf_org.parse(o2.getSendtime());
                //如果o1小于o2,返回-1  ,反之为1
                result=date1.compareTo(date2);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            return result;
        }
    }




    /**
     已读未读比较器，已读的排在前面
     */
    public static class pb_mail_entity_ReadComparator implements Comparator<PublicMailEntity> {
        SimpleDateFormat sdf_org=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        @Override
        public int compare(PublicMailEntity o1,PublicMailEntity o2) {
            // Equal read states compare as 0, so a stable sort such as Collections.sort keeps
            // their earlier relative order, e.g. an order already sorted by time.
            if(o1.getIsread()==o2.getIsread())
                return 0;
            else {
                if(o1.getIsread())
                    return -1;
                else
                    return 1;
            }
        }
    }
}
