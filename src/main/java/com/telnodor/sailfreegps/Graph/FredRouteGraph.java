/*
 * Draws a schematic of the boat against the active route leg or goto target, oriented so the
 * direction of travel points up. onMeasure calls updatePaintsAndSize, which sets the paints, the
 * view centre and the boat and icon sizes from the measured dimensions. Each onDraw then works out
 * the boat position and the band geometry from the NavigationManager's relation to the leg.
 * fitRouteToView pulls everything toward the centre when the boat lands near an edge,
 * drawRouteOverlay draws the band, icons and labels, and the boat outline is drawn last, rotated
 * through bearingToRadians. The ratio fields are fractions of view height shared by these methods,
 * so onDraw must reset them every frame before fitRouteToView rescales them.
 */
package com.telnodor.sailfreegps.Graph;

import app.ads.ScreenScaler;
import app.model.AppSettings;
import app.model.NavigationManager;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.telnodor.sailfreegps.R;

import java.util.ArrayList;

/**
 * Drawable Route Display 
 *
 */
public class FredRouteGraph extends View {

    private Context context;

    /**
     * Half-width in pixels of the lateral corridor around the route line; onDraw resets it to 0,
     * and 0 means no band is drawn.
     */
    private float bandWidth;
    /**
     * Fraction of width or height below which the boat counts as near the left or top edge; the
     * right and bottom tests use a fixed 0.9 instead.
     */
    private static float EDGE_RATIO=0.1f;

    /**
     * Pixel radius of the waypoint detection circle; 0 suppresses the circle.
     */
    private float circleRadius;
    private int minSize;
    private float originX,originY;
    private float pointX,pointY;
    private float midX,midY;
    private float scale,scaleX,scaleY;
    private float routeX;
    /**
     * topRatio and bottomRatio bound the drawn band as fractions of height; secondaryRatio is the
     * fraction of height that stands for the whole leg length, and it is the basis of every
     * metres-to-pixels conversion.
     */
    private float topRatio,bottomRatio,secondaryRatio;
    private float routeTopRatio,routeBottomRatio;
    private float centerRatio=0.5f;
    private float routeDistance;
    private float crossDistance;
    private double bearing,bearingToTarget,bearingToNext;
    private int turnDirection;
    /**
     * Holds Pair objects whose first and second are both Double; the casts in onDraw depend on
     * that.
     */
    private ArrayList shapePoints=new ArrayList();
    private float shapeScale,iconSize;
    private Drawable waypointDrawable;

    private Paint fillPaint=new Paint();
    private Paint rectPaint=new Paint();
    private Paint strokePaint=new Paint();
    Path boatPath=new Path();
    Path markerPath=new Path();
    private int routeRectColor;
    private NavigationManager navigator;
    private ScreenScaler graphDrawer;
    private AppSettings settings;
    private Paint textPaint=new Paint();


    public FredRouteGraph(Context context,AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    /**
     * Runs only for the Above, Between and Below relations. When the boat sits within 10% of an
     * edge, it picks a factor that moves the boat to 40% of the dimension from the centre.
     * Example: width 1000, midX 500, originX 50 gives scaleX = 400/450 ≈ 0.889, and the new
     * originX is 500 + 0.889·(−450) = 100. The smaller axis factor is applied to every element so
     * the picture keeps its proportions.
     */
    private void fitRouteToView()
    {
      routeX=midX;
      if (navigator.relation==NavigationManager.WaypointRelation.Above||navigator.relation==NavigationManager.WaypointRelation.Between||navigator.relation==NavigationManager.WaypointRelation.Below) {
        if (originX<EDGE_RATIO*getWidth()) {
          scaleX=0.4f*getWidth()/(midX-originX);
        }
        else if (originX>0.9f*getWidth()) {
          scaleX=0.4f*getWidth()/(originX-midX);
        }
        else {
          scaleX=1.0f;
        }
        if (originY<EDGE_RATIO*getHeight()) {
          scaleY=0.4f*getHeight()/(midY-originY);
        }
        else if (originY>0.9f*getHeight()) {
          scaleY=0.4f*getHeight()/(originY-midY);
        }
        else {
          scaleY=1.0f;
        }
        scale=Math.min(scaleX,scaleY);
        if (scale!=1.0f) {
          circleRadius=circleRadius*scale;
          bandWidth=bandWidth*scale;
          routeX=midX+scale*(routeX-midX);
          originX=midX+scale*(originX-midX);
          originY=midY+scale*(originY-midY);
          // The ratios are scaled about the vertical centre, just as originY is scaled about midY,
          // so the waypoints and the boat shrink together.
          routeTopRatio=centerRatio+scale*(routeTopRatio-0.5f);
          secondaryRatio=centerRatio+scale*(secondaryRatio-0.5f);
          routeBottomRatio=centerRatio+scale*(routeBottomRatio-0.5f);
        }
      }
    }

    /**
     * For leg relations it copies the band limits; otherwise topRatio and bottomRatio keep their
     * old values, but bandWidth is 0, so no band is drawn. It then draws the route name, the next
     * waypoint at the top and the previous one at the bottom, or a "route ended" or "no route
     * selected" message.
     */
    private void drawRouteOverlay(Canvas canvas)
    {
      // draw route rectangle.
      switch (navigator.relation)
      {
        case NoRoute:
          // no route found
        case NoGoto:
          // no waypoint selected
        case OnlyGoTo:
          // only goto waypoint selected
          // no need to show the area
          break;
        case Between:
        case Below:
        case Above:
          topRatio=routeTopRatio;
          bottomRatio=routeBottomRatio;
          break;
      }
      if (bandWidth!=0) {
        // draw track navigation area
        canvas.drawRect(routeX-bandWidth, topRatio*getHeight(), routeX+bandWidth, bottomRatio*getHeight(), rectPaint);
        // draw internal lines. 
        for (int i = -1; i < 2; i++) {
          markerPath.reset();
          markerPath.moveTo(routeX+i*bandWidth, topRatio*getHeight());
          markerPath.lineTo(routeX+i*bandWidth, bottomRatio*getHeight());
          markerPath.close();
          canvas.drawPath(markerPath, strokePaint);
        }
      }

      // draw route interception points. The size depends on the route context
      if (navigator.activeRoute.hasId()) {
        graphDrawer.fitTextSize(textPaint,0.7f,0.06f,navigator.activeRoute.getName());
        canvas.drawText(navigator.activeRoute.getName(), getWidth()*0.5f, getHeight()* 0.06f, textPaint);
        // The next waypoint is drawn at the top of the leg, and its label uses the one-based rank,
        // so rank 2 shows as "3: name".
        if (navigator.gotoWaypoint.hasLocation()&&navigator.navigating) {
          waypointDrawable.setBounds((int)(routeX-iconSize),(int)(routeTopRatio*getHeight()-iconSize),(int)(routeX+iconSize),(int)(routeTopRatio*getHeight()+iconSize));
          waypointDrawable.draw(canvas);
          String label=String.format("%d: %s",navigator.activeRoute.getRank()+1,navigator.gotoWaypoint.getName());
          graphDrawer.fitTextSize(textPaint,0.4f,0.1f,label);
          canvas.drawText(label, getWidth()*0.75f, getHeight()* (routeTopRatio+0.02f), textPaint);
          // The detection circle is only drawn when onDraw computed a non-zero radius for this
          // relation.
          if (circleRadius!=0) canvas.drawCircle(routeX,getHeight()*routeTopRatio,circleRadius,strokePaint);
        }
        else {
          graphDrawer.fitTextSize(textPaint, 0.6f, 0.3f, context.getString(R.string.route_routeEnded));
          canvas.drawText(context.getString(R.string.route_routeEnded), getWidth() * 0.5f, getHeight() * 0.3f, textPaint);
        }
        if (navigator.fromWaypoint.hasLocation()) {
          waypointDrawable.setBounds((int)(routeX-iconSize),(int)(routeBottomRatio*getHeight()-iconSize),(int)(routeX+iconSize),(int)(routeBottomRatio*getHeight()+iconSize));
          waypointDrawable.draw(canvas);
          // The previous waypoint sits at the bottom, one step back along the travel direction, so
          // the displayed number is one less going forward and one more going reversed.
          String label=String.format("%d: %s",navigator.activeRoute.getRank()+1-(!navigator.activeRoute.isReverse()?1:-1),navigator.fromWaypoint.getName());
          graphDrawer.fitTextSize(textPaint,0.4f,0.1f,label);
          canvas.drawText(label, getWidth()*0.75f, getHeight()* (routeBottomRatio+0.02f), textPaint);
          if (circleRadius!=0) canvas.drawCircle(routeX,getHeight()*routeBottomRatio,circleRadius,strokePaint);
        }
      }
      else {
        graphDrawer.fitTextSize(textPaint, 0.6f, 0.3f, context.getString(R.string.route_noRouteSelected));
        canvas.drawText(context.getString(R.string.route_noRouteSelected), getWidth() * 0.5f, getHeight() * 0.3f, textPaint);
      }
    }

    /**
     * Converts a compass bearing, clockwise from north, to a screen angle, counter-clockwise from
     * east, using 90 − degrees. It then adds the leg bearing (start to end) or the target bearing
     * so that course is drawn pointing up. Example: boat heading 30° on a 30° leg gives 90 − 30 +
     * 30 = 90°, which is straight up. For NoRoute and NoGoto no offset is added, so the display is
     * north-up. The result is also stored in the bearing field.
     */
    private double bearingToRadians(double degrees)
    {
      bearing = 90 - degrees;
      switch (navigator.relation) {
        case Below:
        case Above:
        case Between:
          bearing += navigator.routeStart.bearingTo(navigator.routeEnd);
          break;
        case OnlyGoTo:
            bearing += navigator.waypointTarget.getBearing();
          break;
      }
      return Math.toRadians(bearing);
    }

    private void initialize(Context context)
    {
      this.context=context;
      waypointDrawable= ContextCompat.getDrawable(context,R.drawable.waypoint_location);
      // boat outline as (radius factor, angle in degrees) pairs, mirrored when drawn
      shapePoints.add(new Pair(1.0,0.0));
      shapePoints.add(new Pair(0.97,2.0));
      shapePoints.add(new Pair(0.6,20.0));
      shapePoints.add(new Pair(0.42,45.0));
      shapePoints.add(new Pair(0.36,95.0));
      shapePoints.add(new Pair(0.42,120.0));
      shapePoints.add(new Pair(1.0,160.0));
      shapePoints.add(new Pair(1.0,163.0));

      // The navigator and settings are shared singletons, so the values read in onDraw reflect
      // whatever other code last stored in them.
      navigator=NavigationManager.getInstance(context);
      settings=AppSettings.getInstance(context);
    }

    /**
     * Public so callers can re-apply colours after a settings change. The sizes use the measured
     * dimensions, so they only make sense after measuring. Example: for 1000×800, minSize is 792,
     * the boat radius shapeScale is 396·0.15 = 59.4 and the icon half-size is 35.64.
     */
    public void updatePaintsAndSize() {
      fillPaint.setColor(settings.getBoatColor());
      fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
      fillPaint.setStrokeWidth(8);
      strokePaint.setColor(settings.getRectColor());
      strokePaint.setStyle(Paint.Style.STROKE);
      strokePaint.setStrokeWidth(2);
      routeRectColor =ContextCompat.getColor(context,R.color.routeRectangle);
      rectPaint.setColor(routeRectColor);
      rectPaint.setStyle(Paint.Style.FILL_AND_STROKE);
      rectPaint.setStrokeWidth(2);
      textPaint.setColor(settings.getInfoColor());
      textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
      textPaint.setTextAlign(Paint.Align.CENTER);

      minSize = (int) Math.min(getMeasuredWidth() * 0.99f, getMeasuredHeight() * 0.99f);
      midX = getMeasuredWidth() / 2;
      shapeScale = minSize / 2 * 0.15f;
      iconSize = (minSize / 2) * 0.09f;
      midY = getMeasuredHeight() / 2 - 1;
    }

    @Override
    protected void onDraw(Canvas canvas) {
      // creates a the graph drawing manager
      graphDrawer= ScreenScaler.getInstance(getWidth(),getHeight());

      super.onDraw(canvas);
      canvas.drawColor(settings.getBackColor());
      // Resetting these means relations without a leg draw neither a circle nor a band.
      circleRadius = 0;
      bandWidth = 0;
      switch (navigator.relation) {
        case OnlyGoTo:
          originX=midX;;
          // The boat is placed at 80% of the height and the target at 10%, so 0.7 of the height
          // stands for the remaining distance. Example: height 1000, detection size 50, distance
          // 500 gives a circle radius of 70 px.
          originY=(float)getHeight()*0.8f;
          routeTopRatio=0.1f;
            circleRadius = getHeight() * 0.7f * (settings.getRouteWaypointDetectionSize() / navigator.relationDistance);
          break;
        case NoGoto:
        case NoRoute:
          originX=midX;
          originY=midY;
          break;
        case Above:
        case Below:
        case Between:
          // The leg spans 0.1 to 0.9 of the height, so one metre is
          // secondaryRatio·height/routeDistance pixels; for height 1000 and a 2000 m leg that is
          // 0.4 px per metre.
          routeTopRatio=0.1f;
          routeBottomRatio=0.9f;
          secondaryRatio=0.8f;
          // Adding 360 and taking the remainder moves negative bearings into 0–360.
          bearingToTarget=(navigator.currentPosition.location.bearingTo(navigator.routeEnd)+360)%360;
          bearingToNext=(navigator.currentPosition.location.bearingTo(navigator.routeStart)+360)%360;
          routeDistance=navigator.routeStart.distanceTo(navigator.routeEnd);
          // The sign of the sine of the bearing difference picks the side of the route line the
          // boat is drawn on: +1 moves it right, −1 moves it left.
          turnDirection=Math.sin(Math.toRadians(bearingToNext-bearingToTarget))<0?+1:-1;
            if (navigator.relation == NavigationManager.WaypointRelation.Above) {
              // Above places the boat above the top waypoint by the along-track component (cos)
              // and sideways by the cross-track component (|sin|), both in the leg's
              // metres-to-pixels scale.
              originY = (float) (getHeight() * (routeTopRatio -secondaryRatio*(navigator.relationDistance * Math.cos(navigator.angleRad) / routeDistance)));
              originX = (float) (midX + turnDirection * getHeight() * (secondaryRatio * (navigator.relationDistance * Math.abs(Math.sin(navigator.angleRad)) / routeDistance)));
            }
            else if (navigator.relation == NavigationManager.WaypointRelation.Below) {
              originY = (float) (getHeight() * (routeBottomRatio +secondaryRatio*(navigator.relationDistance * Math.cos(navigator.angleRad) / routeDistance)));
              originX = (float) (midX + turnDirection * getHeight() * (secondaryRatio * (navigator.relationDistance * Math.abs(Math.sin(navigator.angleRad)) / routeDistance)));
            }
            else if (navigator.relation == NavigationManager.WaypointRelation.Between) {
              // Example: relationDistance 500 on a 2000 m leg with height 1000 gives originY =
              // 1000·(0.1 + 0.8·0.25) = 300.
              originY = getHeight() * (routeTopRatio+secondaryRatio* (navigator.relationDistance /routeDistance)) ;
              crossDistance=navigator.currentPosition.location.distanceTo(navigator.nearestPoint);
              originX = (float) (midX + turnDirection * getHeight() * (secondaryRatio * (crossDistance /routeDistance)));
            }
              // With a detection size of 50 and a lateral size of 100 on a 2000 m leg at height
              // 1000, the radius is 20 px and the band half-width is 40 px.
              circleRadius=secondaryRatio*getHeight()*(settings.getRouteWaypointDetectionSize()/routeDistance);
              bandWidth=getHeight()*(secondaryRatio*(settings.getRouteLateralSize()/routeDistance));
          break;
      }
      // Must run after the positions are computed and before anything is drawn, because it
      // rescales those same fields.
      fitRouteToView();
      switch (navigator.relation) {
        case OnlyGoTo:
          drawRouteOverlay(canvas);
          break;
        case NoGoto:
        case NoRoute:
          drawRouteOverlay(canvas);
          break;
        case Above:
        case Below:
        case Between:
          drawRouteOverlay(canvas);
          break;
      }
      // draws the boat shape overlay
      fillPaint.setColor(settings.getBoatColor());
      // Each point is the origin plus shapeScale·factor along the rotated angle; y is subtracted
      // because screen y grows downward. The first loop traces one side from bow to stern.
      boatPath.reset();
      for (int i=0; i<shapePoints.size();i++) {
        pointX =(float)(originX+shapeScale*(Double)(((Pair) shapePoints.get(i)).first)*Math.cos(bearingToRadians((Double)((Pair) shapePoints.get(i)).second+navigator.currentPosition.location.getBearing())));
        pointY =(float)(originY-shapeScale*(Double)(((Pair) shapePoints.get(i)).first)*Math.sin(bearingToRadians((Double)((Pair) shapePoints.get(i)).second+navigator.currentPosition.location.getBearing())));
        if (i==0) {
          boatPath.moveTo(pointX, pointY);
        }
        else {
          boatPath.lineTo(pointX, pointY);
        }
      }
    // Walking back with negated angles traces the mirrored side from stern to bow, which closes
    // the hull outline.
    for (int i=shapePoints.size()-1; i>=0;i--) {
      pointX =(float)(originX+shapeScale*(Double)(((Pair) shapePoints.get(i)).first)*Math.cos(bearingToRadians(-(Double)((Pair) shapePoints.get(i)).second+navigator.currentPosition.location.getBearing())));
      pointY =(float)(originY-shapeScale*(Double)(((Pair) shapePoints.get(i)).first)*Math.sin(bearingToRadians(-(Double)((Pair) shapePoints.get(i)).second+navigator.currentPosition.location.getBearing())));
      boatPath.lineTo(pointX, pointY);
    }
    boatPath.close();
    canvas.drawPath(boatPath, fillPaint);
    // The white dot marks the exact boat position.
    fillPaint.setColor(Color.WHITE);
    canvas.drawCircle(originX,originY,2,fillPaint);
   }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      // Sizes are recomputed on every measure pass so they follow layout changes.
      updatePaintsAndSize();
    }
  }
