import com.qq.sms.QQSMS;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class SmsSender implements Runnable {
   public static QQSMS smsApi;
   public static String lastMessage = "";
   public static int mode;
   private static String senderInfo;
   public static boolean pending = false;
   private static String targetNumber = "";
   private static String content = "";
   private Thread worker = new Thread(this);
   static Callback callback;

   public static void initSms() {
      smsApi = new QQSMS(Gateway.instance);
      mode = smsApi.a_4();
      System.out.println("isMode=" + mode);
      senderInfo = " 41 064 Z600 " + smsApi.a_3() + " " + smsApi.b() + " " + smsApi.d() + " " + smsApi.c() + " " + smsApi.e();
   }

   public static boolean sendSms(int id, String code, String extra) {
      String number = "";
      String content = "";
      String[] parts;
      if (mode == 0) {
         parts = smsApi.a(2);
         number = parts[1];
         content = parts[0] + senderInfo;
         content = content + " " + extra + " " + code + " " + "Z600";
      } else {
         parts = smsApi.a(Integer.parseInt(code), 41);
         if (parts == null) {
            return false;
         }

         number = parts[1];
         content = parts[0];
      }

      return sendText(content, parts[1]);
   }

   public static boolean sendText(String text, String address) {
      MessageConnection connection = null;
      boolean ok = true;

      try {
         String url = "sms://" + address;
         connection = (MessageConnection)Connector.open(url);
         TextMessage message = (TextMessage)connection.newMessage("text");
         message.setAddress(url);
         message.setPayloadText(text);
         MessageConnection opened = connection;
      } catch (Exception e) {
         ok = false;
      }

      if (connection != null) {
         try {
            connection.close();
         } catch (Exception e) {
            System.out.println("smsconn.close() error!!!");
         }

         return ok;
      } else {
         return false;
      }
   }

   public SmsSender() {
      this.worker.start();
   }

   public static void queueSend(String code, String extra, Callback listener) {
      targetNumber = code;
      content = extra;
      callback = listener;
      pending = true;
   }

   public void run() {
      while(true) {
         if (pending) {
            boolean result = sendSms(-1, targetNumber, content);
            pending = false;
            callback.onResult(result);
         }

         try {
            Thread current = this.worker;
            Thread.sleep(100L);
         } catch (InterruptedException e) {
            e.printStackTrace();
         }
      }
   }
}
