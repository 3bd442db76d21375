/**
 * Plays one sequence of an Animation at a fixed origin. setAnim stores the animation and clears
 * the sequence, and setSequence starts a sequence with a repeat count. advance adds elapsed time
 * and steps frames by each frame's duration from the Animation, counting down the repeats. draw
 * paints the current frame with GameEngine.graphics and drawFlags, and isDone reports when play
 * has stopped. A sequence of -1 means nothing plays, so draw and advance do nothing and the frame
 * queries return defaults.
 */
final class AnimPlayer
{
   private int originX;
   private int originY;
   int drawFlags;
   private Animation anim;
   private int sequence;
   private int frameIndex;
   private int elapsed;
   /**
    * Passes still to play after the current one. Zero stops at the last frame; a negative value
    * loops without end, because advance only counts it down while it is positive.
    */
   private int repeatsLeft;
   private boolean finished;

   AnimPlayer()
   {
      this.reset();
   }

   AnimPlayer(Animation animation, int x, int y)
   {
      this.reset();
      this.originX = x;
      this.originY = y;
      this.setAnim(animation);
   }

   private void reset()
   {
      this.originX = this.originY = 0;
      this.sequence = -1;
      this.frameIndex = 0;
      this.anim = null;
      this.drawFlags = 0;
      this.elapsed = 0;
      this.repeatsLeft = 1;
      this.finished = true;
   }

   final void setOrigin(int x, int y)
   {
      this.originX = x;
      this.originY = y;
   }

   final Animation getAnim()
   {
      return this.anim;
   }

   final void setAnim(Animation animation)
   {
      this.anim = animation;
      this.setSequence(-1, -1);
   }

   final void setSequence(int sequence, int repeats)
   {
      // Asking again for the sequence that is still playing keeps its frame and time; only a
      // different sequence or a finished play restarts.
      if(this.finished || sequence != this.sequence)
      {
         this.sequence = sequence;
         int frame = 0;
         if(this.sequence >= 0)
         {
            int frameCount = this.getFrameCount();

            for(; frame > frameCount; frame -= frameCount)
            {
               ;
            }

            this.frameIndex = frame;
            this.elapsed = 0;
         }

         // For example, repeats 1 gives 0, a single pass; repeats 0 gives -1, an endless loop;
         // setAnim passes -1, giving -2.
         this.repeatsLeft = repeats - 1;
         this.finished = false;
      }
   }

   final int getSequence()
   {
      return this.sequence;
   }

   final int getFrame()
   {
      return this.frameIndex;
   }

   // Converts the given MIDP Sprite transform code (TRANS_*) to the drawFlags used when drawing.
   final void setTransform(int transform)
   {
      // Swaps codes 1 and 2, 4 and 5, and 6 and 7. Codes 0 and 3 pass through, and any other value
      // leaves drawFlags unchanged.
      switch(transform)
      {
      case 0:
         this.drawFlags = 0;
         return;
      case 1:
         this.drawFlags = 2;
         return;
      case 2:
         this.drawFlags = 1;
         return;
      case 3:
         this.drawFlags = 3;
         return;
      case 4:
         this.drawFlags = 5;
         return;
      case 5:
         this.drawFlags = 4;
         return;
      case 6:
         this.drawFlags = 7;
         return;
      case 7:
         this.drawFlags = 6;
         return;
      default:
      }
   }

   final int getFrameCount()
   {
      return this.sequence >= 0?this.anim.getFrameCount(this.sequence):-1;
   }

   final int getFrameDelay()
   {
      return this.sequence >= 0?this.anim.getFrameDuration(this.sequence, this.frameIndex):0;
   }

   final boolean isDone()
   {
      // No sequence counts as done, and an endless loop never does.
      if(this.sequence < 0)
      {
         return true;
      }
      else if(this.repeatsLeft < 0)
      {
         return false;
      }
      else
      {
         return this.finished;
      }
   }

   final void draw()
   {
      if(this.sequence < 0)
      {
         return;
      }

      this.anim.drawFrame(GameEngine.graphics, this.sequence, this.frameIndex, this.originX, this.originY, this.drawFlags, 0, 0);
   }

   final void advance(int time)
   {
      if(!this.finished && this.sequence >= 0)
      {
         this.elapsed += time;
         // One call can step several frames: with delays of 100 and elapsed at 250, two frames
         // pass and 50 carries over to the next call.
         for(int delay = this.getFrameDelay(); this.elapsed >= delay; delay = this.getFrameDelay())
         {
            this.elapsed -= delay;
            if(this.frameIndex < this.anim.getFrameCount(this.sequence) - 1)
            {
               ++this.frameIndex;
            }
            else
            {
               if(this.repeatsLeft == 0)
               {
                  this.finished = true;
                  // Returns with the last frame kept, so draw goes on showing it.
                  return;
               }

               if(this.repeatsLeft > 0)
               {
                  --this.repeatsLeft;
               }

               this.frameIndex = 0;
            }
         }

      }
   }
}
