/*
 * Converts a target between steps, calories, distance and duration using the height and weight
 * stored in ProfilePrefs, and snaps raw targets to the nearest entry of fixed goal tables. Every
 * conversion derives from two base rules: distance = steps * heightCm * 0.0042 and duration =
 * steps / 120. Calories = f(height) * weight * steps / 180000, where f is a quadratic in height.
 * The other methods invert or chain these, so converting a value and converting it back returns
 * the start value. Each call reads the profile again, so a changed height or weight applies on the
 * next call.
 */
package com.obdarel.wearable.smartband2.util;

import android.content.Context;
import android.util.Log;

import com.obdarel.wearable.smartband2.WearableApplication;
import com.obdarel.wearable.smartband2.preference.ProfilePrefs;
import com.obdarel.wearable.smartband2.profile.UnitSystem;

public class GoalsCalculator {
	
	private static final String TAG = DateTimeUtil.class.getSimpleName();
	private Context context = null;
	private static GoalsCalculator instance = null;
	
    /**
     * The goal tables are in ascending order, which the nearest-entry search in the rounding
     * methods depends on.
     */
    static final int stepGoals []= new int[]{
    	4000, 
    	6000, 
    	8000, 
    	10000, 
    	12000, 
    	14000, 
    	16000, 
    	18000, 
    	20000, 
    	22000, 
    	24000
    };

    static final int durationGoals []= new int[]{
    	30, 
    	45, 
    	60, 
    	75, 
    	90, 
    	105, 
    	120, 
    	135, 
    	150, 
    	165, 
    	180
    };  

    //distance in meters, whole miles
    static final int distanceGoalsImperial []= new int[]{
        3218, //2miles
        4828, //3miles
        6437, //4miles
        8046, //5miles
        9656, //6miles
        11265, //7miles
        12874, //8miles
        14484, //9miles
        16093, //10miles
    };
    
    //distance in meters, whole km
    static final int distanceGoalsMetric []= new int[]{
        3000,
        4000,
        5000,
        6000,
        7000,
        8000,
        9000,
        10000,
        11000,
        12000,
        13000,
        14000,
        15000,
        16000,
    };        
	
    static final int calorieGoals []= new int[]{
	    100, 
	    150, 
	    200, 
	    250, 
	    300, 
	    350, 
	    400, 
	    450, 
	    500, 
	    550, 
	    600
    };  

	/**
	 * Synchronized so only one instance is created; after that the context argument is ignored.
	 */
	static public synchronized GoalsCalculator getInstance(final Context context) {
		if (instance == null) {
			instance = new GoalsCalculator(context);
		}
		return instance;
	}
	
	/**
	 * The passed context is not read; the stored context always comes from the WearableApplication
	 * instance.
	 */
	public GoalsCalculator(final Context context) {
		this.context = WearableApplication.getInstance().getApplicationContext();
	}

    /**
     * Example: with height 170 cm, f(170) is about 94.04; at weight 70 and 10000 steps this gives
     * 94.04 * 70 * 10000 / 180000, about 365.7.
     */
    public double getCaloriesFromSteps(double steps) {
    	
    	Log.i(TAG, "getCaloriesFromSteps steps = " + steps);
    	
    	double calories;
    	double height = 0;
    	double weight = 0;
      
      	height = ProfilePrefs.getInstance(context).getHeightCm();
      	weight = ProfilePrefs.getInstance(context).getWeightKgRounded();
      
      	// quadratic fit in height, scaled by weight
      	calories = (-0.0008845743129723315 * height * height
				+ 0.7023561792172044 * height
				+ 0.200237066145505)
				* weight * steps / 180000;
      
    	Log.i(TAG, "height = " + height + " weight = " + weight + " calories = " + calories);
      		
    	return calories;
    }
      
    /**
     * Example: 10000 steps at 170 cm give 10000 * 170 * 0.0042 = 7140, in the same metres as the
     * distance goal tables.
     */
    public double getDistanceFromSteps(double steps) {
    	
    	Log.i(TAG, "getDistanceFromSteps steps = " + steps);
    	
    	double distance;
    	double height = 0;
      
      	height = ProfilePrefs.getInstance(context).getHeightCm();
      	distance = steps * height * 0.0042;
      
     	Log.i(TAG, "height = " + height + " distance = " + distance);
      		
    	return distance;
    }

    /**
     * Fixed rate of 120 steps per unit of duration, independent of the profile: 10000 steps give
     * about 83.3.
     */
    public double getDurationFromSteps(double steps) {
	
	  	Log.i(TAG, "getDurationFromSteps steps = " + steps);
	
	  	double duration;
	  
	  	duration = steps / 120;
	      
	  	Log.i(TAG, " duration = " + duration);
	
	  	return duration;
    }

    /**
     * Inverse of getCaloriesFromSteps. A stored weight of 0 makes the double division return
     * Infinity or NaN rather than throw.
     */
    public double getStepsFromCalories(double calories) {
    	
    	Log.i(TAG, "getStepsFromCalories calories = " + calories);
    	
    	double steps = 0;
    	double height = 0;
    	double weight = 0;
      
      	height = ProfilePrefs.getInstance(context).getHeightCm();
      	weight = ProfilePrefs.getInstance(context).getWeightKgRounded();
      
    	steps = 180000 * calories / weight
				/ (-0.0008845743129723315 * height * height
					+ 0.7023561792172044 * height
					+ 0.200237066145505);
      
      	Log.i(TAG, "height = " + height + " weight = " + weight + " steps = " + steps);
      	
    	return steps;
    }

    /**
     * 756 is 180000 * 0.0042, so this chains getStepsFromCalories into getDistanceFromSteps in one
     * expression.
     */
    public double getDistanceFromCalories(double calories) {
    	
    	Log.i(TAG, "getDistanceFromCalories calories = " + calories);
    	
    	double distance = 0;
    	double height = 0;
    	double weight = 0;
      
      	height = ProfilePrefs.getInstance(context).getHeightCm();
      	weight = ProfilePrefs.getInstance(context).getWeightKgRounded();
      
    	distance = 756 * calories * height / weight
				/ (-0.0008845743129723315 * height * height
					+ 0.7023561792172044 * height
					+ 0.200237066145505);
      
      	Log.i(TAG, "height = " + height + " weight = " + weight + " distance = " + distance);
      	
    	return distance;
    }    

    /**
     * 1500 is 180000 / 120, so this equals getStepsFromCalories followed by the 120-steps-per-unit
     * rate.
     */
    public double getDurationFromCalories(double calories) {
    	
    	Log.i(TAG, "getDurationFromCalories calories = " + calories);
    	
    	double duration = 0;
    	double height = 0;
    	double weight = 0;
      
      	height = ProfilePrefs.getInstance(context).getHeightCm();
      	weight = ProfilePrefs.getInstance(context).getWeightKgRounded();
      
    	duration = 1500 * calories / weight
				/ (-0.0008845743129723315 * height * height
					+ 0.7023561792172044 * height
					+ 0.200237066145505);
      
      	Log.i(TAG, "height = " + height + " weight = " + weight + " duration = " + duration);
      	
    	return duration;		
    }

    /**
     * Inverse of getDistanceFromSteps: 7140 at 170 cm gives back 10000 steps. A height of 0 yields
     * Infinity or NaN.
     */
    public double getStepsFromDistance(double distance) {
    	
    	Log.i(TAG, "getStepsFromDistance distance = " + distance);
    	
    	double steps = 0;
    	double height = 0;
      
      	height = ProfilePrefs.getInstance(context).getHeightCm();
      	steps = distance / height / 0.0042;
      
     	Log.i(TAG, "height = " + height + " steps = " + steps);
      		
    	return steps;		
    }

    /**
     * Inverse of getDistanceFromCalories; the distance is divided by both 756 and height to
     * recover the step count first.
     */
    public double getCaloriesFromDistance(double distance) {
    	
    	Log.i(TAG, "getCaloriesFromDistance distance = " + distance);
    	
    	double calories;
    	double height = 0;
    	double weight = 0;
      
      	height = ProfilePrefs.getInstance(context).getHeightCm();
   
      	weight = ProfilePrefs.getInstance(context).getWeightKgRounded();
      
      	calories = (-0.0008845743129723315 * height * height
					+ 0.7023561792172044 * height
					+ 0.200237066145505)
				* weight * distance / 756 / height;
      
      	Log.i(TAG, "height = " + height + " weight = " + weight + " calories = " + calories);
      
    	return calories;
    }

    /**
     * 0.504 is 0.0042 * 120, the distance covered per unit of duration per centimetre of height;
     * 7140 at 170 cm gives about 83.3.
     */
    public double getDurationFromDistance(double distance) {
    	
    	Log.i(TAG, "getDurationFromDistance distance = " + distance);
    	
    	double duration = 0;
    	double height = 0;
    	
    	height = ProfilePrefs.getInstance(context).getHeightCm();
    	Log.i(TAG, "height = " + height + " distance = " + distance);    	
    	duration = distance / height / 0.504;
    	
    	return duration;
    }

    /**
     * Inverse of getDurationFromSteps, using the same fixed rate of 120.
     */
    public double getStepsFromDuration(double duration) {
    	
    	Log.i(TAG, "getStepsFromDuration duration = " + duration);
    	
   	double steps = 0;
      
    	Log.i(TAG, "duration = " + duration);
    	steps = 120 * duration;
    	
    	return steps;
    }
    
   /**
    * 1500 turns duration back into steps (120 * 12500 / 180000 scale), then the same calorie
    * formula as getCaloriesFromSteps applies.
    */
   public double getCaloriesFromDuration(double duration) {
    	
    	Log.i(TAG, "getCaloriesFromDuration duration = " + duration);
    	
    	double calories = 0;
    	double height = 0;
    	double weight = 0;
      
      	height = ProfilePrefs.getInstance(context).getHeightCm();
      	weight = ProfilePrefs.getInstance(context).getWeightKgRounded();

      	calories = (-0.0008845743129723315 * height * height
				+ 0.7023561792172044 * height
				+ 0.200237066145505)
				* weight * duration / 1500;
      
      	Log.i(TAG, "height = " + height + " weight = " + weight + " calories = " + calories);
      	
    	return calories;
    }

   /**
    * Inverse of getDurationFromDistance: 83.3 at 170 cm gives about 7140.
    */
   public double getDistanceFromDuration(double duration) {
   	
   	Log.i(TAG, "getDistanceFromDuration duration = " + duration);
   	
   	double distance = 0;
   	double height = 0;
   	
   	height = ProfilePrefs.getInstance(context).getHeightCm();
   	distance = duration * height * 0.504;
   	Log.i(TAG, "height = " + height + " distance = " + distance);    	
   	
   	return distance;
   }


   /**
    * Snaps to the nearest calorieGoals entry, with ties going to the higher one. Inputs at or
    * below 100 give 100, and inputs above 600 give 600. Example: 175 is 25 from both 150 and 200,
    * so it gives 200; 170 is 20 from 150 and 30 from 200, so it gives 150.
    */
   public int getRoundCaloriesGoal(int originalCalories) {
         int newCalories = 0;
         int j = 0;

         Log.i(TAG, "  getRoundCaloriesGoal  originalCalories = " + originalCalories);

         for(int i = 0 ; i < calorieGoals.length; i++){
             if(i == 0 && originalCalories <= calorieGoals[i]){
                 j = i;
                 break;
             }

             // This test comes before the pair test, so calorieGoals[i + 1] is never read past the
             // end; reaching the last index means the input exceeded every entry.
             if(i >= calorieGoals.length - 1){
                 j = i;
                 break;
             }

             if((originalCalories > calorieGoals[i]) && (originalCalories <= calorieGoals[i + 1])){
                 if((calorieGoals[i + 1] - originalCalories) <= (originalCalories - calorieGoals[i])){
                     j = i + 1;
                 }else{
                     j = i;
                 }
                 break;
             }
         }

         newCalories = calorieGoals[j];

         return newCalories;
   }
	
   /**
    * The table depends on the stored unit: imperial whole-mile values for british and
    * whole-kilometre values for metric. If getUnit returns neither, the result stays 0. Example:
    * metric 7400 lies between 7000 and 8000 and is nearer 7000; imperial 5000 snaps to 4828, and
    * 20000 snaps to 16093.
    */
   public int getRoundDistanceGoal(int originalDistance) {
         int newDistance = 0;
         int j = 0;

         Log.i("GoalsCalcUtil", "  getRoundDistanceGoal  originalDistance = " + originalDistance);

         if(ProfilePrefs.getInstance(context).getUnit() == UnitSystem.british){
             for(int i = 0; i < distanceGoalsImperial.length; i++) {
                 if(i == 0 && originalDistance <= distanceGoalsImperial[i]){
                     j = i;
                     break;
                 }

                 if(i >= distanceGoalsImperial.length - 1){
                     j = i;
                     break;
                 }

                 if((originalDistance > distanceGoalsImperial[i]) && (originalDistance <= distanceGoalsImperial[i + 1])){
                     if((distanceGoalsImperial[i + 1] - originalDistance) <= (originalDistance - distanceGoalsImperial[i])){
                         j = i + 1;
                     }else{
                         j = i;
                     }
                     break;
                 }
             }
             newDistance = distanceGoalsImperial[j];
         }else if(ProfilePrefs.getInstance(context).getUnit() == UnitSystem.metric){
             for(int i = 0; i < distanceGoalsMetric.length; i++) {
                 if(i == 0 && originalDistance <= distanceGoalsMetric[i]){
                     j = i;
                     break;
                 }

                 if(i >= distanceGoalsMetric.length - 1){
                     j = i;
                     break;
                 }

                 if((originalDistance > distanceGoalsMetric[i]) && (originalDistance <= distanceGoalsMetric[i + 1])){
                     if((distanceGoalsMetric[i + 1] - originalDistance) <= (originalDistance - distanceGoalsMetric[i])){
                         j = i + 1;
                     }else{
                         j = i;
                     }
                     break;
                 }
             }
             newDistance = distanceGoalsMetric[j];
         }

     return newDistance;
   }
	
   /**
    * Same nearest-entry rule over durationGoals: 100 is 10 from 90 and 5 from 105, so it gives
    * 105. Anything at or below 30 gives 30, and anything above 180 gives 180.
    */
   public int getRoundDurationGoal(int originalDuration) {
         int newDuration  = 0;
         int j = 0;

         Log.i("GoalsCalcUtil", "  getRoundDurationGoal  originalDuration = " + originalDuration);

         for(int i = 0; i < durationGoals.length; i++){
             if(i == 0 && originalDuration <= durationGoals[i]){
                 j = i;
                 break;
             }

             if(i >= durationGoals.length - 1){
                 j = i;
                 break;
             }

             if((originalDuration > durationGoals[i]) && (originalDuration <= durationGoals[i + 1])){
                 if((durationGoals[i + 1] - originalDuration) <= (originalDuration - durationGoals[i])){
                     j = i + 1;
                 }else{
                     j = i;
                 }
                 break;
             }
         }

         newDuration = durationGoals[j];

     return newDuration;
   }
}
